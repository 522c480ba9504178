// Stand-in for the app's backend server (the real one can't be had): the answerer's card deck, knowledge/issuesCorner/queryIssuesCorner.
package com.syronor.knowction.stubserver;

import static com.syronor.knowction.stubserver.StubServer.map;

final class CornerRoutes {
    static void register(final StubServer s) {
        // the square's questions (as knowledge/myIssues/queryIssuesCorner) under "issues"; pages count from 0
        s.on("POST", "knowledge/issuesCorner/queryIssuesCorner", true, r -> map("issues", HomeRoutes.square(s, r, (int) r.num("page", 0) + 1)));
    }
}
