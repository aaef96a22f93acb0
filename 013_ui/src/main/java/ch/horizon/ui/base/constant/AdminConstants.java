/*
 * Groups coded language and country values as static UIConstant fields with no labels.
 * ConstantHelper.toList on a nested class such as Country.class finds each of its constants.
 */
package ch.horizon.ui.base.constant;

/**
 * Application-specific static constants / coded values for the user interface
 */
public class AdminConstants {


    public static class Language {

        public static final UIConstant<String> DE = new UIConstant<String>("de", null);
        public static final UIConstant<String> EN = new UIConstant<String>("en", null);

    }

    public static class Country {

        /**
         * The codes are upper case and lookups use equals, so "ch" matches none of these.
         */
        public static final UIConstant<String> CH = new UIConstant<String>("CH", null);
        public static final UIConstant<String> DE = new UIConstant<String>("DE", null);
        public static final UIConstant<String> AT = new UIConstant<String>("AT", null);
        public static final UIConstant<String> US = new UIConstant<String>("US", null);
        public static final UIConstant<String> GB = new UIConstant<String>("GB", null);

    }

}
