// Stand-in for the app's backend server (the real one can't be had): sign-in endpoints sso/*.
package com.syronor.knowction.stubserver;

import com.google.gson.JsonObject;

import java.security.interfaces.RSAPublicKey;
import java.util.Map;

import static com.syronor.knowction.stubserver.StubServer.FAILURE;
import static com.syronor.knowction.stubserver.StubServer.map;

final class SsoRoutes {
    static final long TOKEN_LIFE = 5 * 60 * 1000L;

    static void register(final StubServer s) {
        s.on("POST", "sso/sendCode", false, r -> {
            String phone = r.need("username", "手机号不能为空");
            String code = String.format("%06d", s.random.nextInt(1000000));
            s.codes.put(phone, code);
            System.out.println("SMS to " + phone + ": " + code);
            return true;
        });
        s.on("POST", "sso/auth", false, r -> signIn(s, r));
        s.on("POST", "sso/bind", false, r -> {
            String openId = r.need("openId", "openId不能为空");
            Object data = signIn(s, r);
            s.users.get(r.p("username")).openIds.put(r.params.getOrDefault("type", ""), openId);
            return data;
        });
        s.on("POST", "sso/gettoken", false, r -> {
            User u = s.users.get(r.p("username"));
            if (u == null || !u.secret.equals(r.p("secret"))) throw new StubServer.Fail(FAILURE, "secret错误");
            String token = s.hex(16);
            s.tokens.put(token, u.username);
            s.tokenTimes.put(token, System.currentTimeMillis());
            return token;
        });
        s.on("POST", "sso/login", false, r -> {
            String token = r.params.getOrDefault("token", "");
            String owner = s.tokens.remove(token);
            Long made = s.tokenTimes.remove(token);
            if (owner == null || !owner.equals(r.p("username"))) throw new StubServer.Fail(-3, "token无效");
            if (System.currentTimeMillis() - made > TOKEN_LIFE) throw new StubServer.Fail(-4, "token已过期");
            User u = s.users.get(owner);
            u.registrationid = r.p("registrationid");
            s.newSession(r, owner);
            return loginData(s, u);
        });
        s.on("GET", "sso/logout", true, r -> {
            s.sessions.values().remove(r.user);
            return true;
        });
        s.on("GET", "sso/keyPair", false, r -> {
            RSAPublicKey k = (RSAPublicKey) s.payKeys.getPublic();
            // unsigned big-endian bytes in hex: a full-length modulus starts at 0x80 or above, with no leading 00
            return map("modulus", hex(k.getModulus().toByteArray()).replaceFirst("^00", ""), "exponent", hex(k.getPublicExponent().toByteArray()));
        });
    }

    /** sso/auth and sso/bind: checks the SMS code, makes the user on first sign-in, starts a session. */
    private static Object signIn(StubServer s, StubServer.Req r) {
        String phone = r.need("username", "手机号不能为空");
        String code = r.p("verifycode");
        if (code == null || !code.equals(s.codes.get(phone))) throw new StubServer.Fail(FAILURE, "验证码错误");
        User u = s.user(phone);
        u.registrationid = r.p("registrationid");
        s.newSession(r, phone);
        return loginData(s, u);
    }

    static Map<String, Object> loginData(StubServer s, User u) {
        return map("secret", u.secret, "sciences", u.sciences, "user", userJson(s, u));
    }

    /** The user's public fields plus role.grade. */
    static JsonObject userJson(StubServer s, User u) {
        JsonObject o = s.gson.toJsonTree(u).getAsJsonObject();
        JsonObject role = new JsonObject();
        role.addProperty("grade", u.grade);
        o.add("role", role);
        return o;
    }

    private static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }
}
