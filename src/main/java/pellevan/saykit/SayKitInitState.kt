/*
 * The SDK's init progress, in order: not started, running, finished.
 */
package pellevan.saykit

enum class SayKitInitState {
    NotStarted,
    InProgress,
    Done,
}
