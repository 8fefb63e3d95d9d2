// Stand-in for Share2 (gdut.bsx.share2.a, with its builder a.a_2), written from its caller: shares one
// file Uri through the system chooser.
package gdut.bsx.share2;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public class a {

    private final Activity activity;
    private final String contentType;
    private final Uri fileUri;
    private final String title;

    private a(a_2 builder) {
        activity = builder.activity;
        contentType = builder.contentType;
        fileUri = builder.fileUri;
        title = builder.title;
    }

    /** Starts the system chooser for an ACTION_SEND of the file. */
    public void a() {
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType(contentType);
        send.putExtra(Intent.EXTRA_STREAM, fileUri);
        send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Intent chooser = Intent.createChooser(send, title);
        chooser.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(chooser);
    }

    public static class a_2 {

        private final Activity activity;
        private String contentType;
        private Uri fileUri;
        private String title;

        public a_2(Activity activity) {
            this.activity = activity;
        }

        /** MIME type of the shared file, e.g. "video/*". */
        public a_2 a(String contentType) {
            this.contentType = contentType;
            return this;
        }

        public a_2 a(Uri fileUri) {
            this.fileUri = fileUri;
            return this;
        }

        /** Title of the chooser. */
        public a_2 b(String title) {
            this.title = title;
            return this;
        }

        public a a() {
            return new a(this);
        }
    }
}
