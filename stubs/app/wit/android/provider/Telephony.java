// Stands in for the copy of the framework's (then hidden) SMS/MMS provider contract,
// android.provider.Telephony, that the code imports under this package: the provider's URIs and
// columns, and moving an SMS to a folder.
package wit.android.provider;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.provider.BaseColumns;

public final class Telephony {

    public static final class Sms implements BaseColumns {
        public static final Uri CONTENT_URI = Uri.parse("content://sms");

        public static final String TYPE = "type";
        public static final String READ = "read";
        public static final String ERROR_CODE = "error_code";

        public static final int MESSAGE_TYPE_INBOX = 1;
        public static final int MESSAGE_TYPE_SENT = 2;
        public static final int MESSAGE_TYPE_DRAFT = 3;
        public static final int MESSAGE_TYPE_OUTBOX = 4;
        public static final int MESSAGE_TYPE_FAILED = 5;
        public static final int MESSAGE_TYPE_QUEUED = 6;

        /**
         * Moves the message to the folder (the type column): sent and outbox messages become read,
         * failed and queued ones unread. True when one row was updated.
         */
        public static boolean moveMessageToFolder(Context context, Uri uri, int folder, int error) {
            if (uri == null) {
                return false;
            }
            ContentValues values = new ContentValues(3);
            values.put(TYPE, Integer.valueOf(folder));
            if (folder == MESSAGE_TYPE_FAILED || folder == MESSAGE_TYPE_QUEUED) {
                values.put(READ, Integer.valueOf(0));
            } else if (folder == MESSAGE_TYPE_OUTBOX || folder == MESSAGE_TYPE_SENT) {
                values.put(READ, Integer.valueOf(1));
            }
            values.put(ERROR_CODE, Integer.valueOf(error));
            return 1 == context.getContentResolver().update(uri, values, null, null);
        }

        public static final class Inbox {
            public static final Uri CONTENT_URI = Uri.parse("content://sms/inbox");
        }

        public static final class Sent {
            public static final Uri CONTENT_URI = Uri.parse("content://sms/sent");
        }
    }

    public static final class Mms implements BaseColumns {
        public static final Uri CONTENT_URI = Uri.parse("content://mms");

        public static final class Inbox {
            public static final Uri CONTENT_URI = Uri.parse("content://mms/inbox");
        }

        public static final class Outbox {
            public static final Uri CONTENT_URI = Uri.parse("content://mms/outbox");
        }

        public static final class Sent {
            public static final Uri CONTENT_URI = Uri.parse("content://mms/sent");
        }
    }
}
