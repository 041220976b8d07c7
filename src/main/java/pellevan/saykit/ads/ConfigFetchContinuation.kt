package pellevan.saykit.ads
