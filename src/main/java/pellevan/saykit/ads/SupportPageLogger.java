package pellevan.saykit.ads;

public abstract class SupportPageLogger {
   /**
    * The logger must be a DebugLogger, or the cast throws. Nothing is built when it is disabled. For
    * example, id "faq" with null details logs "[SupportPage][faq]".
    */
   public static final void logSupportPage(Logger logger, String id, String details) {
      if (((DebugLogger) logger).getEnabled()) {
         StringBuilder builder = new StringBuilder();
         builder.append("[SupportPage]");
         builder.append("[" + id + "]");
         if (details != null) {
            builder.append(" " + details);
         }

         ((DebugLogger) logger).log(builder.toString());
      }

   }
}
