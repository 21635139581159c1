/*
 * Holds two enums used by ServiceManagerAPI: State, which getState and the state-change callback
 * deliver, and InitResult, which the init callback delivers. Each has a fromInt that maps integer
 * codes onto constants in declaration order and returns null for codes outside the range, so the
 * constant order must not change without matching the codes. The DISABLED values distinguish
 * different kinds of disabled state.
 */
package com.dortatra.wcl;

public class ServiceManagerData {

    public enum State {
        STATE_NOT_INITIALIZED,
        STATE_INITIALIZING,
        STATE_DEINITIALIZING,
        STATE_CONFIGURING,
        STATE_ENABLED,
        STATE_DISABLED_TEMPORARILY,
        STATE_DISABLED_PERMANENTLY,
        STATE_DISABLED_DORMANT,
        STATE_DISABLED_USER_ACTION,
        STATE_DISABLED_NETWORK,
        STATE_DISABLED_MASTER_SWITCH,
        STATE_DISABLED_ERROR,
        STATE_NOT_WHITE_LISTED;

        /**
         * Codes 0 to 12 match the ordinals; for example, 4 gives STATE_ENABLED and 13 gives null.
         */
        private static State fromInt(int ordinal) {
            switch (ordinal) {
                case 0:
                    return STATE_NOT_INITIALIZED;
                case 1:
                    return STATE_INITIALIZING;
                case 2:
                    return STATE_DEINITIALIZING;
                case 3:
                    return STATE_CONFIGURING;
                case 4:
                    return STATE_ENABLED;
                case 5:
                    return STATE_DISABLED_TEMPORARILY;
                case 6:
                    return STATE_DISABLED_PERMANENTLY;
                case 7:
                    return STATE_DISABLED_DORMANT;
                case 8:
                    return STATE_DISABLED_USER_ACTION;
                case 9:
                    return STATE_DISABLED_NETWORK;
                case 10:
                    return STATE_DISABLED_MASTER_SWITCH;
                case 11:
                    return STATE_DISABLED_ERROR;
                case 12:
                    return STATE_NOT_WHITE_LISTED;
                default:
                    return null;
            }
        }
    }

    public enum InitResult {
        INIT_SUCCESS,
        INIT_ERROR_ALREADY_INITIALIZED,
        INIT_ERROR_INVALID_REQUEST,
        INIT_ERROR_LOCAL_CONFIG,
        INIT_NOT_WHITE_LISTED,
        INIT_ERROR_UNKNOWN;

        /**
         * Codes 0 to 5 match the ordinals; for example, 0 gives INIT_SUCCESS and 6 gives null.
         */
        private static InitResult fromInt(int ordinal) {
            switch (ordinal) {
                case 0:
                    return INIT_SUCCESS;
                case 1:
                    return INIT_ERROR_ALREADY_INITIALIZED;
                case 2:
                    return INIT_ERROR_INVALID_REQUEST;
                case 3:
                    return INIT_ERROR_LOCAL_CONFIG;
                case 4:
                    return INIT_NOT_WHITE_LISTED;
                case 5:
                    return INIT_ERROR_UNKNOWN;
                default:
                    return null;
            }
        }
    }
}
