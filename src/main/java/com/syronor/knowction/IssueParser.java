package com.syronor.knowction;

import android.text.TextUtils;

import com.google.gson.JsonParseException;
import com.syronor.knowction.module.question.model.ChatMsgBean;
import com.syronor.knowction.module.question.model.IssueBean;
import com.syronor.knowction.module.question.model.JournalBean;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * Each parse method builds a new Gson from GsonBuilderHelper with only its own adapter registered,
 * so adapters are never shared between calls.
 */
public class IssueParser {
    public static IssueBean parseIssue(String jsonStr) {
        GsonBuilderHelper builderHelper = new GsonBuilderHelper();
        builderHelper.registerAdapter(IssueBean.class, new IssueBeanAdapter());
        return builderHelper.create().fromJson(jsonStr, IssueBean.class);
    }

    public static JournalBean parseJournal(String jsonStr) {
        GsonBuilderHelper builderHelper = new GsonBuilderHelper();
        builderHelper.registerAdapter(JournalBean.class, new JournalBeanDeserializer());
        return builderHelper.create().fromJson(jsonStr, JournalBean.class);
    }

    public static ChatMsgBean parseChatMsg(String jsonStr) {
        GsonBuilderHelper builderHelper = new GsonBuilderHelper();
        builderHelper.registerAdapter(ChatMsgBean.class, new ChatMsgDeserializer());
        return builderHelper.create().fromJson(jsonStr, ChatMsgBean.class);
    }

    static class ChatMsgDeserializer implements JsonValueDeserializer {

        @Override
        public Object deserialize(JsonValue json, Type typeOfT, DeserializeContext context) throws JsonParseException {
            return parse(json, typeOfT, context);
        }

        /**
         * Copies fields by server key. The type is set only when voiceType is a primitive with
         * non-empty text, so an empty or non-primitive value leaves the bean's default type.
         */
        public ChatMsgBean parse(JsonValue jsonElement, Type typeOfT, DeserializeContext context) throws JsonParseException {
            IssueResponse response = jsonElement.asObject();
            ChatMsgBean chatBean = new ChatMsgBean();
            chatBean.setIssueId(response.get("issuesId").asString());
            chatBean.setJournalId(response.get("journalsId").asString());
            chatBean.setDescription(response.get("notes").asString());
            chatBean.setFilePath(response.get("filePath").asString());
            chatBean.setPicWidth(response.get("picWidth").asString());
            chatBean.setPicHeight(response.get("picHeight").asString());
            chatBean.setRecordTime(response.get("recordTime").asString());
            JsonValue voiceTypeEle = response.get("voiceType");
            if (voiceTypeEle.isPrimitive() && !TextUtils.isEmpty(voiceTypeEle.asString())) {
                chatBean.setType(voiceTypeEle.asInt());
            }
            chatBean.setVoiceLength(response.get("voiceLength").asString());
            chatBean.setUsername(response.get("username").asString());
            chatBean.setNickname(response.get("nickname").asString());
            chatBean.setAvatarPath(response.get("logo").asString());
            chatBean.setUserDesc(response.get("userDescription").asString());
            return chatBean;
        }
    }

    static class JournalBeanDeserializer implements JsonValueDeserializer {

        @Override
        public Object deserialize(JsonValue json, Type typeOfT, DeserializeContext context) throws JsonParseException {
            return parse(json, typeOfT, context);
        }

        public JournalBean parse(JsonValue jsonElement, Type typeOfT, DeserializeContext context) throws JsonParseException {
            IssueResponse response = jsonElement.asObject();
            JournalBean journalBean = new JournalBean();
            journalBean.setJournalId(response.get("_id").asString());
            journalBean.setIssueId(response.get("issuesId").asString());
            // insertTime is the only field checked for null here, so it alone may be absent from
            // the object.
            JsonValue insertTimeEle = response.get("insertTime");
            if (insertTimeEle != null && insertTimeEle.isPrimitive()) {
                journalBean.setInsertTime(insertTimeEle.asLong());
            }
            journalBean.setUpdateTime(response.get("lastUpdateTime").asLong());
            journalBean.setStartTime(response.get("startTime").asLong());
            journalBean.setEndTime(response.get("endTime").asLong());
            journalBean.setUseTime(response.get("useTime").asLong());


            // An empty journalType becomes -1. A non-primitive value leaves the type unset.
            JsonValue typeEle = response.get("journalType");
            if (typeEle.isPrimitive()) {
                if (!TextUtils.isEmpty(typeEle.asString())) {
                    journalBean.setType(typeEle.asInt());
                } else {
                    journalBean.setType(-1);
                }
            }
            journalBean.setDescription(response.get("notes").asString());
            journalBean.setImageUrl(response.get("filepath").asString());
            journalBean.setPicWidth(response.get("picWidth").asString());
            journalBean.setPicHeight(response.get("picHeight").asString());
            journalBean.setPrice(response.get("price").asDouble());
            journalBean.setDegree(response.get("degree").asString());
            // issuesStatus and isRead follow one rule: they are set only when the value is a
            // primitive with non-empty text.
            JsonValue statuEle = response.get("issuesStatus");
            if (statuEle.isPrimitive() && !TextUtils.isEmpty(statuEle.asString())) {
                journalBean.setIssueStatus(statuEle.asInt());
            }

            journalBean.setSatisfaction(response.get("satisfaction").asString());
            journalBean.setUsername(response.get("username").asString());
            journalBean.setNickname(response.get("nickname").asString());

            journalBean.setSchool(response.get("school").asString());
            journalBean.setAvatarPath(response.get("logo").asString());
            journalBean.setUserDesc(response.get("userDescription").asString());
            // A non-empty voiceList only sets an empty list through setAdditionalContents, and its
            // items are not read here. An empty array or a non-array leaves the field as it was.
            JsonValue voiceChatEle = response.get("voiceList");
            if (voiceChatEle.isArray()) {
                int size = voiceChatEle.asArray().size();
                if (size > 0) {
                    journalBean.setAdditionalContents(new ArrayList<>());
                }
            }
            JsonValue isReadEle = response.get("isRead");
            if (isReadEle.isPrimitive() && !TextUtils.isEmpty(isReadEle.asString())) {
                journalBean.setIsRead(isReadEle.asInt());
            }
            String message = response.get("message").asString();
            journalBean.setStatusMsg(message);
            return journalBean;
        }
    }

    public static class IssueBeanAdapter implements JsonValueDeserializer {

        @Override
        public Object deserialize(JsonValue json, Type typeOfT, DeserializeContext context) throws JsonParseException {
            return parse(json, typeOfT, context);
        }

        public IssueBean parse(JsonValue jsonElement, Type typeOfT, DeserializeContext context) throws JsonParseException {
            IssueResponse response = jsonElement.asObject();
            IssueBean issueBean = new IssueBean();
            issueBean.setIssueId(response.get("_id").asString());
            JsonValue insertTimeEle = response.get("insertTime");
            if (insertTimeEle != null && insertTimeEle.isPrimitive()) {
                issueBean.setInsertTime(insertTimeEle.asLong());
            }
            // The first journal is turned back into a JSON string and run through parseJournal, so
            // it follows the JournalBean rules, including -1 for an empty journalType. The answer
            // list then holds at most one entry.
            JsonValue answerElement = response.get("journalsList");
            if (answerElement.isArray()) {
                JsonData answerData = answerElement.asArray();
                int size = answerData.size();
                if (size > 0) {
                    JsonValue element = answerData.get(0);
                    //只使用列表中的第一条答复
                    IssueResponse answerRes = element.asObject();
                    List<JournalBean> answerList = new ArrayList<>();
                    answerList.add(parseJournal(answerRes.toString()));
                    issueBean.setAnswerList(answerList);
                }
            }
            issueBean.setUpdateTime(response.get("lastUpdateTime").asLong());
            issueBean.setColsedTime(response.get("colsedTime").asLong());
            JsonValue typeEle = response.get("issueType");
            if (typeEle.isPrimitive() && !TextUtils.isEmpty(typeEle.asString())) {
                issueBean.setType(typeEle.asInt());
            }
            issueBean.setDescription(response.get("notes").asString());

            issueBean.setImageUrl(response.get("filepath").asString());
            issueBean.setPicWidth(response.get("picWidth").asString());
            issueBean.setPicHeight(response.get("picHeight").asString());
            issueBean.setPrice(response.get("price").asDouble());
            issueBean.setDegree(response.get("degree").asString());

            JsonValue statuEle = response.get("issuesStatus");
            if (statuEle.isPrimitive() && !TextUtils.isEmpty(statuEle.asString())) {
                issueBean.setStatus(statuEle.asInt());
            }
            issueBean.setRemainingTime(response.get("countdown").asLong());
            issueBean.setUsername(response.get("username").asString());
            issueBean.setNickname(response.get("nickname").asString());
            issueBean.setAvatarPath(response.get("logo").asString());
            issueBean.setUserDesc(response.get("userDescription").asString());

            JsonValue isReadEle = response.get("isRead");
            if (isReadEle.isPrimitive()) {
                issueBean.setIsRead(isReadEle.asInt());
            }
            String message = response.get("message").asString();
            issueBean.setIssueStatusMsg(message);
            issueBean.setSchool(response.get("school").asString());
            return issueBean;
        }
    }
}
