/*
 * The follow-up conversation on one answer. initData reads the ids and flags, registers the push
 * and permission handlers, and loads the issue. The load picks the answer to show, sets journalId
 * and fills the list from its voiceList. Outgoing text goes straight to detailAnswer. Pictures and
 * voice clips are uploaded first and sent with the returned URL, and each row joins the list only
 * after the server accepts it. Pushes from VoiceMessageHandler arrive through onMessage. The
 * handlers are removed and the audio player released in onDestroy.
 */
package com.syronor.knowction.module.question.presenter.answerer;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.syronor.knowction.ApiClient;
import com.syronor.knowction.AudioPermissionHandler;
import com.syronor.knowction.AudioPlayer;
import com.syronor.knowction.ChatMsgAdapter;
import com.syronor.knowction.ChatMsgRecord;
import com.syronor.knowction.CommonUtils;
import com.syronor.knowction.EventBus;
import com.syronor.knowction.IssueApi;
import com.syronor.knowction.IssueParser;
import com.syronor.knowction.MessageCallback;
import com.syronor.knowction.PrefUtils;
import com.syronor.knowction.PushDispatcher;
import com.syronor.knowction.R;
import com.syronor.knowction.UserApi;
import com.syronor.knowction.UserPrefKeys;
import com.syronor.knowction.VoiceMessageHandler;
import com.syronor.knowction.base.BaseActivity;
import com.syronor.knowction.http.bean.HttpResult;
import com.syronor.knowction.module.question.model.ChatMsgBean;
import com.syronor.knowction.module.question.model.IssueBean;
import com.syronor.knowction.voice.AudioRecorderButton;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

/**
 * The follow-up conversation on one answer: the asker and the answerer add text, pictures and
 * voice clips to it through detailAnswer, and the other side's messages arrive as chat pushes
 * while the screen is open. Message types: the asker sends 1 voice, 3 text, 4 picture; the
 * answerer 2, 5 and 6. A given-up answer only shows its conversation.
 */
public class EditExtraAnswerActivity extends BaseActivity implements MessageCallback {

    /**
     * The camera result code. It equals the permission request code 1, but the two arrive in
     * different callbacks.
     */
    private static final int REQUEST_PICTURE = 1;

    private String issueId;
    /**
     * Read from the intent, then replaced by the id of the answer that loadConversation picks.
     * detailAnswer sends it with every message.
     */
    private String journalId;
    /**
     * Decides the message type codes that are sent and which rows show as received.
     * loadConversation recomputes it from the issue.
     */
    private boolean isAnswerer;
    /**
     * When true, send does nothing and the input bar is hidden.
     */
    private boolean givenUp;

    /**
     * Shared with the adapter. Every change is followed by notifyDataSetChanged, and the changes
     * in the push and network callbacks happen on the UI thread.
     */
    private final List<ChatMsgRecord> messages = new ArrayList<>();
    private ChatMsgAdapter adapter;
    private VoiceMessageHandler voiceMessageHandler;
    private AudioPermissionHandler audioPermissionHandler;

    private TextView tvQuestionDescription;
    private ListView lvChatMessages;
    private EditText etExtraAnswer;
    private AudioRecorderButton btnRecordVoice;
    private Button btnSwitchInput;

    @Override
    protected void initLayout() {
        setContentWithTitleBar(R.layout.activity_edit_extra_answer, R.drawable.icon_navigation_back,
                R.string.title_extra_answer, -1);
    }

    @Override
    protected void initViews() {
        tvQuestionDescription = (TextView) findViewById(R.id.tv_question_description);
        lvChatMessages = (ListView) findViewById(R.id.lv_chat_messages);
        etExtraAnswer = (EditText) findViewById(R.id.et_extra_answer);
        btnRecordVoice = (AudioRecorderButton) findViewById(R.id.btn_record_voice);
        btnSwitchInput = (Button) findViewById(R.id.btn_switch_input);
        adapter = new ChatMsgAdapter(this, messages);
        lvChatMessages.setAdapter(adapter);
        lvChatMessages.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ChatMsgRecord record = messages.get(position);
                // Only voice rows (types 1 and 2) play when tapped. Other rows ignore the tap.
                if (record.getMsgType() == 1 || record.getMsgType() == 2) {
                    AudioPlayer.play(record.getFilePath(), null);
                }
            }
        });
        btnSwitchInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Switches between the voice button and the text field. The button label names the
                // mode the next tap switches to.
                boolean voice = btnRecordVoice.getVisibility() != View.VISIBLE;
                btnRecordVoice.setVisibility(voice ? View.VISIBLE : View.GONE);
                etExtraAnswer.setVisibility(voice ? View.GONE : View.VISIBLE);
                btnSwitchInput.setText(voice ? R.string.action_keyboard : R.string.action_voice);
            }
        });
        findViewById(R.id.btn_send_text).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String text = etExtraAnswer.getText().toString().trim();
                if (TextUtils.isEmpty(text)) {
                    CommonUtils.showToast(EditExtraAnswerActivity.this, getString(R.string.toast_extra_answer_empty));
                    return;
                }
                // The row holds only the text, so send picks type 3, or 5 for an answerer.
                send(new ChatMsgRecord(text), text, null, null, null, null);
            }
        });
        findViewById(R.id.btn_send_picture).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openCameraWithPermission(EditExtraAnswerActivity.this, REQUEST_PICTURE);
            }
        });
        btnRecordVoice.setFinishRecorderCallBack(new AudioRecorderButton.RecordFinishListener() {
            @Override
            public void onRecordFinished(final float durationSeconds, final String filePath) {
                // The clip is uploaded as audio/mpeg and sent only once the URL is back. The row
                // shows whole seconds, so 3.7 becomes 3, but the length is sent as "3.7".
                upload(filePath, "audio/mpeg", new Uploaded() {
                    @Override
                    public void onUploaded(String url) {
                        send(new ChatMsgRecord((int) durationSeconds, filePath), null, url, null, null,
                                String.valueOf(durationSeconds));
                    }
                });
            }
        });
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        Intent intent = getIntent();
        issueId = intent.getStringExtra("extra_key_issue_id");
        // The journal id comes as an int extra. Zero or a missing value leaves it null until the
        // load sets it.
        int journal = intent.getIntExtra("extra_key_journal_id", 0);
        journalId = journal > 0 ? String.valueOf(journal) : null;
        isAnswerer = intent.getBooleanExtra("extra_key_is_answerer", false);
        // Applied before loading, so a given-up answer never shows the input bar.
        showGivenUp(intent.getBooleanExtra("key_given_up_answer", false));
        voiceMessageHandler = new VoiceMessageHandler(this);
        // Pushes reach onMessage through this handler. It must be removed in onDestroy so they
        // stop after the screen closes.
        PushDispatcher.getInstance().addListener(voiceMessageHandler);
        audioPermissionHandler = new AudioPermissionHandler(this);
        EventBus.getInstance().register(audioPermissionHandler);
        loadConversation();
    }

    @Override
    protected void onDestroy() {
        PushDispatcher.getInstance().removeListener(voiceMessageHandler);
        EventBus.getInstance().unregister(audioPermissionHandler);
        // Stops any clip still playing.
        AudioPlayer.release();
        super.onDestroy();
    }

    private void showGivenUp(boolean given) {
        givenUp = given;
        findViewById(R.id.tv_given_up_notice).setVisibility(given ? View.VISIBLE : View.GONE);
        // The notice and the input bar are always shown opposite each other.
        findViewById(R.id.layout_input_bar).setVisibility(given ? View.GONE : View.VISIBLE);
    }

    /**
     * The issue with its answer; the answer's voiceList holds the conversation, each message in
     * the shape of a chat push. A start with only the journal id has no issue to load.
     */
    private void loadConversation() {
        if (issueId == null) {
            return;
        }
        dataManager.enqueue(dataManager.createService(IssueApi.class).getIssueById(issueId),
                new ApiClient.ResultCallback<JsonObject>() {
                    @Override
                    public void onSuccess(HttpResult<JsonObject> result) {
                        JsonObject data = result.getData();
                        IssueBean issue = IssueParser.parseIssue(data.toString());
                        tvQuestionDescription.setText(issue.getDescription());
                        String me = CommonUtils.getPrefString(EditExtraAnswerActivity.this, UserPrefKeys.userId);
                        // The viewer counts as the answerer whenever they are not the asker. This
                        // replaces the value from the intent.
                        isAnswerer = !TextUtils.equals(me, issue.getUsername());
                        // newest answer first: the asker talks on the newest, an answerer on his own
                        JsonObject answer = null;
                        // The loop keeps only the first match. The asker takes the first answer in
                        // the list, and an answerer takes the first answer whose username is their
                        // own.
                        for (JsonElement item : data.getAsJsonArray("journalsList")) {
                            JsonObject journal = item.getAsJsonObject();
                            if (answer == null && (!isAnswerer || me.equals(journal.get("username").getAsString()))) {
                                answer = journal;
                            }
                        }
                        // With no matching answer the list stays as it was and journalId is not
                        // changed.
                        if (answer == null) {
                            return;
                        }
                        journalId = answer.get("_id").getAsString();
                        // Cleared first, so a second load does not repeat the earlier rows.
                        messages.clear();
                        for (JsonElement item : answer.getAsJsonArray("voiceList")) {
                            messages.add(toRecord(IssueParser.parseChatMsg(item.toString())));
                        }
                        adapter.notifyDataSetChanged();
                    }

                    @Override
                    public void onError(String errorMsg) {
                        CommonUtils.showToast(EditExtraAnswerActivity.this, errorMsg);
                    }
                });
    }

    /**
     * Builds a row as VoiceMessageHandler does; a message of the other side's types is received.
     */
    private ChatMsgRecord toRecord(ChatMsgBean bean) {
        int type = bean.getType();
        ChatMsgRecord record;
        // Types 3 and 5 are text rows, 4 and 6 are picture rows, and anything else is treated as
        // voice.
        if (type == 3 || type == 5) {
            record = new ChatMsgRecord(bean.getDescription());
        } else if (type == 4 || type == 6) {
            // Picture rows get a duration of -1, the same as pictures sent from this screen.
            record = new ChatMsgRecord(-1, bean.getFilePath());
        } else {
            String length = bean.getVoiceLength();
            // An empty length gives 1 second. "4.7" gives 4.
            record = new ChatMsgRecord(TextUtils.isEmpty(length) ? 1 : Double.valueOf(length).intValue(),
                    bean.getFilePath());
        }
        // A row is received when its sender is the other side. Example: the asker sees type 2 as
        // received (false != true), while the answerer sees it as their own (true != true is
        // false).
        boolean received = isAnswerer != (type == 2 || type == 5 || type == 6);
        record.setMsgType(type);
        record.setAvatarUrl(bean.getAvatarPath());
        // The issue id is stored as the contact name, which is what onMessage filters on.
        record.setContactName(bean.getIssueId());
        record.setReceivedVoiceMsg(received);
        record.setReceivedTxtMsg(received);
        record.setReceivedPicMsg(received);
        return record;
    }

    /**
     * A chat push; only this issue's messages join the list.
     */
    @Override
    public void onMessage(final ChatMsgRecord record) {
        // The list and adapter are touched only on the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Pushes for other issues are dropped. Before issueId is known, every push is
                // dropped.
                if (issueId != null && issueId.equals(record.getContactName())) {
                    messages.add(record);
                    adapter.notifyDataSetChanged();
                }
            }
        });
    }

    /**
     * Sends one message of the row's kind (voice, text or picture) and shows the row once the
     * server has it.
     */
    private void send(final ChatMsgRecord record, String notes, String filePath, String picWidth,
                      String picHeight, String length) {
        // A given-up answer takes no new messages.
        if (givenUp) {
            return;
        }
        // No file means text (3). A file with a length means voice (1). A file without a length
        // means a picture (4). An answerer's types become 2, 5 and 6, so an answerer's picture is
        // sent as 6.
        int type = filePath == null ? 3 : length != null ? 1 : 4;
        if (isAnswerer) {
            type = type == 1 ? 2 : type == 3 ? 5 : 6;
        }
        record.setMsgType(type);
        // The user's stored avatar URL, null when none is stored.
        record.setAvatarUrl(PrefUtils.getString(this, UserPrefKeys.userAvatarAddr, null));
        dataManager.enqueue(dataManager.createService(IssueApi.class).detailAnswer(issueId, journalId,
                notes, filePath, picWidth, picHeight, length, type), new ApiClient.ResultCallback<Object>() {
            @Override
            public void onSuccess(HttpResult<Object> result) {
                // The input is cleared only after a text has been accepted, so a failed send keeps
                // what was typed.
                if (record.getTxtContent() != null) {
                    etExtraAnswer.setText("");
                }
                // The row appears only after the server has accepted the message. A failure shows
                // a toast and adds nothing.
                messages.add(record);
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onError(String errorMsg) {
                CommonUtils.showToast(EditExtraAnswerActivity.this, errorMsg);
            }
        });
    }

    private interface Uploaded {
        void onUploaded(String url);
    }

    /**
     * Uploads the file as a multipart "file" part. After a failed upload the callback never runs,
     * so nothing is sent.
     */
    private void upload(String path, String mediaType, final Uploaded uploaded) {
        File file = new File(path);
        MultipartBody.Part part = MultipartBody.Part.createFormData("file", file.getName(),
                RequestBody.create(MediaType.parse(mediaType), file));
        dataManager.enqueue(dataManager.createService(UserApi.class).upload(part), new ApiClient.ResultCallback<String>() {
            @Override
            public void onSuccess(HttpResult<String> result) {
                uploaded.onUploaded(result.getData());
            }

            @Override
            public void onError(String errorMsg) {
                CommonUtils.showToast(EditExtraAnswerActivity.this, errorMsg);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_PICTURE && resultCode == RESULT_OK && data != null) {
            final String path = data.getStringExtra("question_picture");
            final BitmapFactory.Options bounds = new BitmapFactory.Options();
            // Only the size is read here: the pixels are not decoded, and the width and height are
            // sent with the picture.
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, bounds);
            upload(path, "image/jpeg", new Uploaded() {
                @Override
                public void onUploaded(String url) {
                    // The row shows the uploaded URL rather than the local file, with duration -1
                    // like other picture rows.
                    send(new ChatMsgRecord(-1, url), null, url, String.valueOf(bounds.outWidth),
                            String.valueOf(bounds.outHeight), null);
                }
            });
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // BaseActivity handles the result first. The camera then opens only for code 1 with the
        // camera permission granted.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 1 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED
                && Manifest.permission.CAMERA.equals(permissions[0])) {
            openCamera(REQUEST_PICTURE);
        }
    }
}
