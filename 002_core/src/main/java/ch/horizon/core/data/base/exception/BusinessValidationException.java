package ch.horizon.core.data.base.exception;

import ch.horizon.core.common.annotation.GeneratedExclude;

/**
 * Exception thrown when a business validation fails.
 * Carries a message key and optional parameters so the message can be
 * resolved via {@link org.springframework.context.MessageSource}.
 */
@GeneratedExclude
public class BusinessValidationException extends RuntimeException {

   private final String i18nKey;
   private final Object[] params;

   public BusinessValidationException(String i18nKey, Object... params) {
      // The key doubles as the exception message, so logs show the key rather than resolved text.
      super(i18nKey);
      this.i18nKey = i18nKey;
      // The params array is held as given. With no arguments it is empty, never null.
      this.params = params;
   }

   public String getI18nKey() {
      return i18nKey;
   }

   public Object[] getParams() {
      return params;
   }

}
