/*
 * Holds the app's custom permission names as string constants, grouped in the nested permission
 * class so code can refer to them without repeating the literals.
 */
package com.galdarix.homecloud;

public final class Manifest {
    public static final class permission {

        public static final String ACCESS_DOWNLOAD_MANAGER = "com.galdarix.homecloud.permission.ACCESS_DOWNLOAD_MANAGER";
        public static final String ACCESS_DOWNLOAD_MANAGER_ADVANCED = "com.galdarix.homecloud.permission.ACCESS_DOWNLOAD_MANAGER_ADVANCED";
        public static final String SEND_DOWNLOAD_COMPLETED_INTENTS = "com.galdarix.homecloud.permission.SEND_DOWNLOAD_COMPLETED_INTENTS";
    }
}
