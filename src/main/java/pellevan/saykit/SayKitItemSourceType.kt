package pellevan.saykit

/** Where an item came from; code is what the item events carry. */
enum class SayKitItemSourceType(val code: Int) {
    Unknown(0),
    Purchase(1),
    Reward(2),
    Gameplay(3),
}
