package pellevan.saykit.ads

/** The privacy policy link: SayKit picks its page by the current language of dependencies.languageManager. */
class PrivacyPolicyImpl(val dependencies: Dependencies) {
    class Dependencies(val languageManager: Any)
}
