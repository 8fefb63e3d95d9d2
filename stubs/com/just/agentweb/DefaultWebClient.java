// Stand-in for AgentWeb's DefaultWebClient (com.just.agentweb.DefaultWebClient), written from the
// app's callers, which only name its OpenOtherPageWays.
package com.just.agentweb;

public final class DefaultWebClient {

    /** What a link to a page another app handles does. */
    public enum OpenOtherPageWays {
        /** Opens the other app straight away. */
        DIRECT,
        /** Asks the user before opening the other app. */
        ASK
    }

    private DefaultWebClient() {
    }
}
