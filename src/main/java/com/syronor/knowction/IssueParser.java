/*
 * Turns server JSON strings into IssueBean, JournalBean and ChatMsgBean objects through
 * hand-written Gson deserializers that read each key by name. parseIssue reuses parseJournal for
 * the first entry of the issue's journalsList, so issue parsing depends on journal parsing. The
 * parsers read nearly every key without a presence check. A missing key gives null from
 * JsonObject.get and then a NullPointerException, while a JSON null value makes getAsString throw.
 */
package com.syronor.knowction;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import android.text.TextUtils;

import com.google.gson.JsonParseException;
import com.syronor.knowction.module.question.model.ChatMsgBean;
import com.syronor.knowction.module.question.model.IssueBean;
import com.syronor.knowction.module.question.model.JournalBean;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * Each parse method builds a new Gson from GsonBuilder with only its own adapter registered,
 * so adapters are never shared between calls.
 */
public class IssueParser {
    public static IssueBean parseIssue(String jsonStr) {
        GsonBuilder builderHelper = new GsonBuilder();
        builderHelper.registerTypeAdapter(IssueBean.class, new IssueBeanAdapter());
        return builderHelper.create().fromJson(jsonStr, IssueBean.class);
    }

    public static JournalBean parseJournal(String jsonStr) {
        GsonBuilder builderHelper = new GsonBuilder();
        builderHelper.registerTypeAdapter(JournalBean.class, new JournalBeanDeserializer());
        return builderHelper.create().fromJson(jsonStr, JournalBean.class);
    }

    public static ChatMsgBean parseChatMsg(String jsonStr) {
        GsonBuilder builderHelper = new GsonBuilder();
        builderHelper.registerTypeAdapter(ChatMsgBean.class, new ChatMsgDeserializer());
        return builderHelper.create().fromJson(jsonStr, ChatMsgBean.class);
    }

    /**
     * Reads a chat message. All keys except the optional voiceType value must be present.
     */
    static class ChatMsgDeserializer implements JsonDeserializer {

        @Override
        public Object deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            // Delegates to the typed parse so it can also be called directly and return
            // ChatMsgBean.
            return parse(json, typeOfT, context);
        }

        public ChatMsgBean parse(JsonElement jsonElement, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            JsonObject response = jsonElement.getAsJsonObject();
            ChatMsgBean chatBean = new ChatMsgBean();
            chatBean.setIssueId(response.get("issuesId").getAsString());
            chatBean.setJournalId(response.get("journalsId").getAsString());
            chatBean.setDescription(response.get("notes").getAsString());
            chatBean.setFilePath(response.get("filePath").getAsString());
            chatBean.setPicWidth(response.get("picWidth").getAsString());
            chatBean.setPicHeight(response.get("picHeight").getAsString());
            chatBean.setRecordTime(response.get("recordTime").getAsString());
            JsonElement voiceTypeEle = response.get("voiceType");
            // voiceType is set only for a non-empty primitive. For example, "2" gives 2 and ""
            // leaves the bean's type untouched, while a non-numeric string such as "x" throws
            // NumberFormatException.
            if (voiceTypeEle.isJsonPrimitive() && !TextUtils.isEmpty(voiceTypeEle.getAsString())) {
                chatBean.setType(voiceTypeEle.getAsInt());
            }
            chatBean.setVoiceLength(response.get("voiceLength").getAsString());
            chatBean.setUsername(response.get("username").getAsString());
            chatBean.setNickname(response.get("nickname").getAsString());
            chatBean.setAvatarPath(response.get("logo").getAsString());
            chatBean.setUserDesc(response.get("userDescription").getAsString());
            return chatBean;
        }
    }

    /**
     * Reads one journal (an answer entry). It is used on its own and nested inside issue parsing.
     */
    static class JournalBeanDeserializer implements JsonDeserializer {

        @Override
        public Object deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            return parse(json, typeOfT, context);
        }

        public JournalBean parse(JsonElement jsonElement, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            JsonObject response = jsonElement.getAsJsonObject();
            JournalBean journalBean = new JournalBean();
            journalBean.setJournalId(response.get("_id").getAsString());
            journalBean.setIssueId(response.get("issuesId").getAsString());
            JsonElement insertTimeEle = response.get("insertTime");
            // insertTime is the only key here checked for absence; when it is missing, the bean
            // keeps its default.
            if (insertTimeEle != null && insertTimeEle.isJsonPrimitive()) {
                journalBean.setInsertTime(insertTimeEle.getAsLong());
            }
            // getAsLong also accepts numeric strings, so "1500" and 1500 both give 1500L.
            journalBean.setUpdateTime(response.get("lastUpdateTime").getAsLong());
            journalBean.setStartTime(response.get("startTime").getAsLong());
            journalBean.setEndTime(response.get("endTime").getAsLong());
            journalBean.setUseTime(response.get("useTime").getAsLong());


            // An empty string becomes type -1. A non-primitive value such as JSON null leaves the
            // type unset, and a missing key throws.
            JsonElement typeEle = response.get("journalType");
            if (typeEle.isJsonPrimitive()) {
                if (!TextUtils.isEmpty(typeEle.getAsString())) {
                    journalBean.setType(typeEle.getAsInt());
                } else {
                    journalBean.setType(-1);
                }
            }
            journalBean.setDescription(response.get("notes").getAsString());
            journalBean.setImageUrl(response.get("filepath").getAsString());
            journalBean.setPicWidth(response.get("picWidth").getAsString());
            journalBean.setPicHeight(response.get("picHeight").getAsString());
            // getAsDouble accepts numbers or numeric strings; anything else throws.
            journalBean.setPrice(response.get("price").getAsDouble());
            journalBean.setDegree(response.get("degree").getAsString());
            JsonElement statusEle = response.get("issuesStatus");
            if (statusEle.isJsonPrimitive() && !TextUtils.isEmpty(statusEle.getAsString())) {
                journalBean.setIssueStatus(statusEle.getAsInt());
            }

            journalBean.setSatisfaction(response.get("satisfaction").getAsString());
            journalBean.setUsername(response.get("username").getAsString());
            journalBean.setNickname(response.get("nickname").getAsString());

            journalBean.setSchool(response.get("school").getAsString());
            journalBean.setAvatarPath(response.get("logo").getAsString());
            journalBean.setUserDesc(response.get("userDescription").getAsString());
            JsonElement voiceChatEle = response.get("voiceList");
            // Only the presence of voices is recorded: a non-empty array sets an empty list, and
            // its elements are never read. An empty or non-array value leaves the additional
            // contents unset.
            if (voiceChatEle.isJsonArray()) {
                int size = voiceChatEle.getAsJsonArray().size();
                if (size > 0) {
                    journalBean.setAdditionalContents(new ArrayList<>());
                }
            }
            JsonElement isReadEle = response.get("isRead");
            // Same empty-string guard as the other int fields, so "" is skipped and "1" becomes 1.
            if (isReadEle.isJsonPrimitive() && !TextUtils.isEmpty(isReadEle.getAsString())) {
                journalBean.setIsRead(isReadEle.getAsInt());
            }
            String message = response.get("message").getAsString();
            journalBean.setStatusMsg(message);
            return journalBean;
        }
    }

    /**
     * Reads an issue with at most one nested answer. Unlike the other two adapters, it is public.
     */
    public static class IssueBeanAdapter implements JsonDeserializer {

        @Override
        public Object deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            return parse(json, typeOfT, context);
        }

        public IssueBean parse(JsonElement jsonElement, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            JsonObject response = jsonElement.getAsJsonObject();
            IssueBean issueBean = new IssueBean();
            issueBean.setIssueId(response.get("_id").getAsString());
            JsonElement insertTimeEle = response.get("insertTime");
            if (insertTimeEle != null && insertTimeEle.isJsonPrimitive()) {
                issueBean.setInsertTime(insertTimeEle.getAsLong());
            }
            JsonElement answerElement = response.get("journalsList");
            // A missing journalsList throws here, because only an array value is checked for.
            if (answerElement.isJsonArray()) {
                JsonArray answerData = answerElement.getAsJsonArray();
                int size = answerData.size();
                if (size > 0) {
                    JsonElement element = answerData.get(0);
                    //只使用列表中的第一条答复
                    JsonObject answerRes = element.getAsJsonObject();
                    List<JournalBean> answerList = new ArrayList<>();
                    // The first entry is turned back into a JSON string and parsed again through
                    // parseJournal, which builds its own Gson.
                    answerList.add(parseJournal(answerRes.toString()));
                    issueBean.setAnswerList(answerList);
                }
            }
            issueBean.setUpdateTime(response.get("lastUpdateTime").getAsLong());
            // The key is read with the spelling "colsedTime", so the server must send exactly
            // that.
            issueBean.setColsedTime(response.get("colsedTime").getAsLong());
            JsonElement typeEle = response.get("issueType");
            if (typeEle.isJsonPrimitive() && !TextUtils.isEmpty(typeEle.getAsString())) {
                issueBean.setType(typeEle.getAsInt());
            }
            issueBean.setDescription(response.get("notes").getAsString());

            issueBean.setImageUrl(response.get("filepath").getAsString());
            issueBean.setPicWidth(response.get("picWidth").getAsString());
            issueBean.setPicHeight(response.get("picHeight").getAsString());
            issueBean.setPrice(response.get("price").getAsDouble());
            issueBean.setDegree(response.get("degree").getAsString());

            JsonElement statusEle = response.get("issuesStatus");
            if (statusEle.isJsonPrimitive() && !TextUtils.isEmpty(statusEle.getAsString())) {
                issueBean.setStatus(statusEle.getAsInt());
            }
            // The "countdown" value becomes the remaining time.
            issueBean.setRemainingTime(response.get("countdown").getAsLong());
            issueBean.setUsername(response.get("username").getAsString());
            issueBean.setNickname(response.get("nickname").getAsString());
            issueBean.setAvatarPath(response.get("logo").getAsString());
            issueBean.setUserDesc(response.get("userDescription").getAsString());

            JsonElement isReadEle = response.get("isRead");
            if (isReadEle.isJsonPrimitive() && !TextUtils.isEmpty(isReadEle.getAsString())) {
                issueBean.setIsRead(isReadEle.getAsInt());
            }
            // The server's message text becomes the issue status message.
            String message = response.get("message").getAsString();
            issueBean.setIssueStatusMsg(message);
            issueBean.setSchool(response.get("school").getAsString());
            return issueBean;
        }
    }
}
