/*
 * Runs the app interactively under Robolectric rather than as a test. The run method builds a
 * Device, launches the app, then reads standard input line by line. Each command word maps to one
 * Device action, a reflective StubServer call, or a push whose body may be expanded from an issue
 * id. After every command it prints new toasts and the WeChat and speaker output. It stops on
 * "quit", end of input, or when no activity is left on top.
 */
package com.syronor.knowction;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;

import com.syronor.knowction.stubserver.Issue;
import com.syronor.knowction.stubserver.StubServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (README "Start"): the app under Robolectric from its manifest's launcher, with the
 * stub server, driven by commands typed on standard input. Not a test: surefire's names leave it out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    /**
     * Printed at start and again for any unknown command word.
     */
    private static final String HELP = "commands: screen | tap ID|TEXT | type ID TEXT | item LIST_ID N | touch ID X | swipe ID left|right|up|down"
            + " | hold ID MS | back | wait [MS] | shot FILE | pick FILE | album FILE | grant | deny | push TYPE JSON | open (taps the last notification)"
            + " | wechat CODE (WeChat answers the last sign-in)"
            + " | start CLASS [KEY VALUE]... | server CALL [ARG]... | quit";

    public static void main(String[] args) {
        // The exit code is 0 only if JUnit reports the run method as successful.
        System.exit(new JUnitCore().run(Start.class).wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        Device device = new Device();
        System.out.println("stub server " + device.server.baseUrl() + " (it prints the SMS codes it sends)\n" + HELP);
        device.launch();
        System.out.print(device.screen() + "> ");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        // The prompt is printed in the loop's update step, so it appears after each handled line.
        for (String line; (line = in.readLine()) != null && !line.trim().equals("quit"); System.out.print("> ")) {
            // The limit of 3 keeps everything after the second word in w[2]. For "type name Ann
            // Lee", w[2] is "Ann Lee". "start" and "server" split that rest again into separate
            // arguments.
            String[] w = line.trim().split("\\s+", 3);
            try {
                switch (w[0]) {
                    case "": break;
                    case "screen": System.out.print(device.screen()); break;
                    // Splitting into only two words lets a tap target be text containing spaces.
                    case "tap": device.tap(line.trim().split("\\s+", 2)[1]); break;
                    case "type": device.type(w[1], w.length > 2 ? w[2] : ""); break;
                    case "item": device.item(w[1], Integer.parseInt(w[2])); break;
                    case "touch": device.touch(w[1], Float.parseFloat(w[2])); break;
                    case "swipe": device.swipe(w[1], w[2]); break;
                    case "hold": device.hold(w[1], Integer.parseInt(w[2])); break;
                    case "start": device.start(w[1], w.length > 2 ? w[2].split("\\s+") : new String[0]); break;
                    case "back": device.back(); break;
                    // Defaults to 1000 ms when no number is given.
                    case "wait": device.wait(w.length > 1 ? Integer.parseInt(w[1]) : 1000); break;
                    case "shot": device.shot(new File(w[1])); break;
                    case "pick": device.pick(new File(w[1])); break;
                    case "album": device.album(new File(w[1])); break;
                    case "wechat": device.wechat(w[1]); break;
                    case "grant": case "deny": device.answerPermission(w[0].equals("grant")); break;
                    case "push": device.push(w[1], body(device, w.length > 2 ? w[2] : "{}")); break;
                    case "open": device.openPush(); break;
                    case "server": System.out.println(server(device.server, w[1], w.length > 2 ? w[2].split("\\s+") : new String[0])); break;
                    default: System.out.println(HELP);
                }
            } catch (Exception e) {
                System.out.println("error: " + e);
            }
            System.out.print(device.newToasts() + device.toWechat() + device.toSpeaker());
            if (device.top() == null) {
                System.out.println("the app is closed");
                return;
            }
        }
        device.close();
    }

    /**
     * The server's other side (other users, its operators): the StubServer call of that name, with
     * words, whole or decimal numbers, or null as its arguments; it prints a question made by its id,
     * a text as it is.
     */
    private static Object server(StubServer server, String name, String[] args) throws Exception {
        // The first public method with a matching name and argument count is used. Overloads of
        // the same arity are told apart only by getMethods order.
        for (Method call : StubServer.class.getMethods()) {
            if (call.getName().equals(name) && call.getParameterCount() == args.length) {
                Object[] values = new Object[args.length];
                for (int i = 0; i < args.length; i++) {
                    Class<?> type = call.getParameterTypes()[i];
                    // Each word is converted by its parameter's type. "null" becomes null, an int
                    // parameter gets Integer.valueOf and a double gets Double.valueOf. Anything
                    // else is passed as the string. For String, int, String parameters, the words
                    // "1.2.0 1 text" give "1.2.0", 1, "text". Because the words are split on
                    // spaces, a text argument is always a single word.
                    values[i] = args[i].equals("null") ? null : type == int.class ? Integer.valueOf(args[i]) : type == double.class ? Double.valueOf(args[i]) : args[i];
                }
                Object result = call.invoke(server, values);
                // A returned Issue prints as "question" plus its id and a String prints as is.
                // Anything else, including null from a void method, prints "done".
                return result instanceof Issue ? "question " + ((Issue) result).id : result instanceof String ? result : "done";
            }
        }
        throw new IllegalArgumentException("the server has no call " + name + " of " + args.length + " arguments");
    }

    /** "issues" given as an id becomes that issue as the server would push it to the signed-in user. */
    private static String body(Device device, String json) throws Exception {
        JSONObject body = new JSONObject(json);
        Object issue = body.opt("issues");
        if (issue != null && !(issue instanceof JSONObject)) {
            String viewer = CommonUtils.getPrefString(device.app, UserPrefKeys.userId);
            body.put("issues", new JSONObject(device.server.issueJson(String.valueOf(issue), viewer)));
        }
        return body.toString();
    }
}
