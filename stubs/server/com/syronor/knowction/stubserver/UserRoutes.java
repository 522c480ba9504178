// Stand-in for the app's backend server (the real one can't be had): user profile and file endpoints.
package com.syronor.knowction.stubserver;

import static com.syronor.knowction.stubserver.StubServer.FAILURE;
import static com.syronor.knowction.stubserver.StubServer.map;

final class UserRoutes {

    static void register(final StubServer s) {
        s.on("GET", "system/sys/security/user/username/{username}", true, r -> {
            User u = s.users.get(r.p("username"));
            if (u == null) throw new StubServer.Fail(FAILURE, "用户不存在");
            int issuesCount = 0, journalsCount = 0;
            for (Issue i : s.issues.values()) {
                if (i.owner.equals(u.username)) issuesCount++;
                for (Journal j : i.journals) if (j.answerer.equals(u.username) && j.issuesStatus != 5) journalsCount++;
            }
            return map("sciences", u.sciences, "user", SsoRoutes.userJson(s, u), "issuesCount", issuesCount,
                    "journalsCount", journalsCount, "list", Evaluation.tagsOf(s.evaluations, u.username));
        });
        // one path for updateUser, updateUserLogo and updateSecurityUser: only given, non-empty fields change
        s.on("PUT", "system/sys/security/user", true, r -> {
            User u = s.users.get(r.user);
            u.nickname = given(r, "nickname", u.nickname);
            u.description = given(r, "description", u.description);
            u.logo = given(r, "logo", u.logo);
            u.email = given(r, "email", u.email);
            u.school = given(r, "school", u.school);
            u.sciences = given(r, "sciences", u.sciences);
            if (!given(r, "level", "").isEmpty()) {
                u.level = (int) r.num("level", 0);
                u.isValid = 1;
            }
            return SsoRoutes.userJson(s, u);
        });
        s.on("POST", "file/upload", true, r -> {
            Object[] part = r.part("file");
            if (part == null) throw new StubServer.Fail(FAILURE, "没有文件");
            String fn = (String) part[0];
            String ext = fn.lastIndexOf('.') < 0 ? "" : fn.substring(fn.lastIndexOf('.')).toLowerCase();
            String name = s.hex(8) + ext;
            s.files.put(name, new StubServer.Raw((byte[]) part[1], type(ext)));
            return s.baseUrl() + "file/" + name;
        });
        s.on("GET", "file/{name}", false, r -> {
            StubServer.Raw f = s.files.get(r.p("name"));
            if (f == null) throw new StubServer.Fail(FAILURE, "文件不存在");
            return f;
        });
    }

    /** The form field's value, or the stored one when the field is absent or empty. */
    private static String given(StubServer.Req r, String name, String stored) {
        String value = r.p(name);
        return value == null || value.isEmpty() ? stored : value;
    }

    private static String type(String ext) {
        switch (ext) {
            case ".jpg": case ".jpeg": return "image/jpeg";
            case ".png": return "image/png";
            case ".mp3": return "audio/mpeg";
            default: return "application/octet-stream";
        }
    }
}
