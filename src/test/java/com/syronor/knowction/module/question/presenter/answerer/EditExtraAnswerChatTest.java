/*
 * Follows an answerer through the extra-answer chat screen. The test grabs an issue through the
 * API client directly, then sends a text message and a recorded voice message, plays the voice
 * back, receives the asker's reply as a push, and reopens the screen to see the conversation
 * rebuilt from the journal. A second test opens the screen for a given-up answer. The stub server
 * keeps the journal, whose voiceList records each message sent. Device drives the taps, holds,
 * permission answers and pushes, and records what its speaker plays.
 */
package com.syronor.knowction.module.question.presenter.answerer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.syronor.knowction.ApiClient;
import com.syronor.knowction.AppContext;
import com.syronor.knowction.AudioPlayer;
import com.syronor.knowction.CommonUtils;
import com.syronor.knowction.Device;
import com.syronor.knowction.JournalApi;
import com.syronor.knowction.PrefUtils;
import com.syronor.knowction.R;
import com.syronor.knowction.TestServer;
import com.syronor.knowction.UserPrefKeys;
import com.syronor.knowction.http.bean.HttpResult;
import com.syronor.knowction.jpush.core.JPushReceiver;
import com.syronor.knowction.stubserver.Issue;
import com.syronor.knowction.stubserver.Journal;
import com.syronor.knowction.stubserver.StubServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class EditExtraAnswerChatTest {

    private static final String ASKER = "13800000021", ANSWERER = "13800000022";

    @Test
    public void answererSendsTextAndVoiceAndSeesTheAskersReply() throws Exception {
        StubServer server = TestServer.get();
        Application app = RuntimeEnvironment.getApplication();
        AppContext.init(app);
        CommonUtils.putPrefString(app, UserPrefKeys.userId, ANSWERER);
        PrefUtils.putString(app, UserPrefKeys.userLoginTokenSecret, server.user(ANSWERER).secret);
        Issue issue = server.addIssue(ASKER, "三角形的内角和是多少？", 1, null);
        List<String> grabbed = new ArrayList<>();
        ApiClient client = ApiClient.getInstance(app);
        // firstAnswer takes the issue without any screen. The callback records either the new
        // journal's id or the error message, so a failed grab shows up as a mismatched id below
        // rather than as a hang.
        client.enqueue(client.createService(JournalApi.class).firstAnswer(issue.id), new ApiClient.ResultCallback<JsonObject>() {
            @Override
            public void onSuccess(HttpResult<JsonObject> result) {
                grabbed.add(result.getData().getAsJsonObject("journals").get("_id").getAsString());
            }

            @Override
            public void onError(String errorMsg) {
                grabbed.add(errorMsg);
            }
        });
        TestServer.waitFor(() -> !grabbed.isEmpty());
        Journal journal = issue.journals.get(0);
        assertEquals(journal.id, grabbed.get(0));

        Device device = new Device();
        // The chat screen gets only the issue id and finds the answerer's journal itself.
        device.start(new Intent(app, EditExtraAnswerActivity.class).putExtra("extra_key_issue_id", issue.id));
        EditExtraAnswerActivity screen = (EditExtraAnswerActivity) device.top();
        TextView question = (TextView) screen.findViewById(R.id.tv_question_description);
        // The description matching the issue's notes shows the screen has finished its first load.
        TestServer.waitFor(() -> question.getText().toString().equals(issue.notes));
        ListView list = (ListView) screen.findViewById(R.id.lv_chat_messages);

        // text: an empty one is refused on the screen, a written one reaches the journal
        device.tap("btn_send_text");
        // The expected toast is read from the app's string resources, so the check does not depend
        // on the wording.
        assertTrue(device.toasts.contains(screen.getString(R.string.toast_extra_answer_empty)));
        device.type("et_extra_answer", "内角和是180度");
        device.tap("btn_send_text");
        TestServer.waitFor(() -> list.getAdapter().getCount() == 1);
        // Each sent message is appended to the journal's voiceList as a map; the typed text
        // carries voiceType "5".
        assertEquals("内角和是180度", journal.voiceList.get(0).get("notes"));
        assertEquals("5", journal.voiceList.get(0).get("voiceType"));

        // voice: without the microphone permission a hold asks for it; a short hold sends nothing; then two seconds
        device.tap("btn_switch_input");
        assertEquals(View.VISIBLE, device.find("btn_record_voice").getVisibility());
        // This first hold only triggers the permission request checked next; nothing is recorded.
        device.hold("btn_record_voice", 300);
        ShadowActivity.PermissionsRequest asked = shadowOf(screen).getLastRequestedPermission();
        assertEquals(Manifest.permission.RECORD_AUDIO, asked.requestedPermissions[0]);
        assertEquals(4102, asked.requestCode);
        // With the permission granted, a 300 ms hold is below the minimum length, and the label
        // switches to the too-short text.
        device.answerPermission(true);
        device.hold("btn_record_voice", 300);
        assertEquals(app.getString(R.string.voice_too_short), ((TextView) device.find("tv_voice_label")).getText().toString());
        // Waiting 1100 ms lets any delayed step after the short hold run; no recording dialog may
        // be left open.
        device.wait(1100);
        assertEquals(null, device.dialog());
        // lifted as the press turns long, before the recorder has started: too short as well, and no
        // recording goes on after it
        device.hold("btn_record_voice", 0);
        assertEquals(app.getString(R.string.voice_too_short), ((TextView) device.find("tv_voice_label")).getText().toString());
        device.wait(1100);
        assertEquals(null, device.dialog());
        // A 2500 ms hold records and sends; the recording dialog must be gone as soon as the
        // button is released.
        device.hold("btn_record_voice", 2500);
        assertEquals(null, device.dialog());
        TestServer.waitFor(() -> list.getAdapter().getCount() == 2);
        Map<String, Object> voice = journal.voiceList.get(1);
        assertEquals("2", voice.get("voiceType"));
        // voiceLength is stored as a string; a 2.5 s hold must give at least 2 seconds.
        assertTrue(Double.parseDouble((String) voice.get("voiceLength")) >= 2);
        byte[] mp3 = fetch((String) voice.get("filePath"));
        // MPEG-2.5 layer III frames (8 kHz) at 32 kbit/s: about 4 KB a second
        int sync = 0;
        while (!((mp3[sync] & 0xFF) == 0xFF && (mp3[sync + 1] & 0xFE) == 0xE2)) sync++;
        assertTrue(sync < 1024);
        // At about 4 KB a second, 2 to 3 seconds of audio is roughly 8 to 12 KB; the bounds of
        // 6000 and 14000 leave room for that spread.
        assertTrue("mp3 of " + mp3.length + " bytes", mp3.length > 6000 && mp3.length < 14000);
        // a hold the system takes away (a call comes in: the button gets a cancel, not a release) gives the recording up
        View button = device.find("btn_record_voice");
        long t = SystemClock.uptimeMillis();
        button.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        button.performLongClick();
        device.wait(1000);
        button.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_CANCEL, 10, 10, 0));
        device.settle();
        assertEquals(null, device.dialog());
        // After the cancel the list still has two rows: the recording started by the long click
        // was dropped, not sent.
        assertEquals(2, list.getAdapter().getCount());
        // a tap on the voice row plays the recorded file, the one the server holds, for its length
        device.item("lv_chat_messages", 1);
        // Right after sending, the row plays the local recording; its bytes equal what the server
        // stored.
        assertArrayEquals(mp3, Files.readAllBytes(Paths.get(Device.Speaker.played.get(0))));
        // AudioPlayer keeps its MediaPlayer in a private static field, read here by reflection.
        MediaPlayer player = ReflectionHelpers.getStaticField(AudioPlayer.class, "mediaPlayer");
        assertTrue(player.isPlaying() && player.getDuration() > 1500);
        // Waiting the full duration plus 100 ms lets playback end by itself.
        device.wait(player.getDuration() + 100);
        assertFalse(player.isPlaying());

        // the asker's reply arrives as a chat push and joins the list as a received row
        JSONObject body = new JSONObject().put("issuesId", issue.id).put("journalsId", journal.id)
                .put("notes", "明白了，谢谢").put("filePath", "").put("picWidth", "").put("picHeight", "")
                .put("recordTime", "0").put("voiceType", "3").put("voiceLength", "").put("username", ASKER)
                .put("nickname", "").put("logo", "").put("userDescription", "");
        device.push(JPushReceiver.class, "27", body.toString());
        // The pushed reply is appended to the list at once, making three rows.
        assertEquals(3, list.getAdapter().getCount());
        View row = list.getAdapter().getView(2, null, list);
        assertEquals("明白了，谢谢", ((TextView) row.findViewById(R.id.msg_text_rcv)).getText().toString());
        device.back();

        // opened again, the screen shows the conversation the journal keeps
        EditExtraAnswerActivity again = (EditExtraAnswerActivity) device.start(new Intent(app, EditExtraAnswerActivity.class)
                .putExtra("extra_key_issue_id", issue.id));
        // The reloaded list has only two rows, the ones in the journal's voiceList; the pushed
        // reply did not reach the stub journal.
        ListView kept = (ListView) again.findViewById(R.id.lv_chat_messages);
        TestServer.waitFor(() -> kept.getAdapter().getCount() == 2);
        row = kept.getAdapter().getView(0, null, kept);
        assertEquals("内角和是180度", ((TextView) row.findViewById(R.id.msg_text_snd)).getText().toString());
        row = kept.getAdapter().getView(1, null, kept);
        // The voice row's label shows the length in whole seconds followed by a double quote.
        assertEquals("2\"", ((TextView) row.findViewById(R.id.msg_audio_time)).getText().toString());
        device.item("lv_chat_messages", 1);   // as loaded, the voice row plays from the server
        assertEquals(voice.get("filePath"), Device.Speaker.played.get(1));
        device.close();
    }

    @Test
    public void givenUpAnswerShowsAsSuchAndOffersNoInput() {
        // The returned server is not kept; the call is only needed so that the stub server is
        // running.
        TestServer.get();
        AppContext.init(RuntimeEnvironment.getApplication());
        // Opened by journal id 7 with the given-up flag and no issue id, the screen shows the
        // notice and hides the whole input bar.
        EditExtraAnswerActivity screen = Robolectric.buildActivity(EditExtraAnswerActivity.class, new Intent()
                .putExtra("extra_key_journal_id", 7).putExtra("key_given_up_answer", true)).setup().get();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.tv_given_up_notice).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.layout_input_bar).getVisibility());
    }

    /**
     * Reads the whole response in 8 KB chunks; the loop ends once read returns -1 at end of
     * stream.
     */
    private static byte[] fetch(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            return out.toByteArray();
        }
    }
}
