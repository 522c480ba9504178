/*
 * Shows the current user's question messages. They are fetched page by page from the message
 * service, saved to a local LitePal table, and shown newest first. loadData resets the page
 * counter for page 1 and calls fetchMessages. On success, fetchMessages saves each parsed item and
 * then reloads every stored row, ordered by date, into dataList. Rows whose issue has an image use
 * a photo layout, and all other rows use a text layout. Tapping a row opens the answering,
 * extra-answer or answer-reading screen, depending on who owns the issue, and marks an unread
 * message as read on the server and then locally.
 */
package com.syronor.knowction.module.msgcenter.presenter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.syronor.knowction.R;
import com.syronor.knowction.AppContext;
import com.syronor.knowction.ApiClient;
import com.syronor.knowction.MessageApi;
import com.syronor.knowction.UserPrefKeys;
import com.syronor.knowction.Logger;
import com.syronor.knowction.CommonUtils;
import com.syronor.knowction.base.BaseListActivity;
import com.syronor.knowction.http.bean.HttpResult;
import com.bumptech.glide.Glide;
import com.syronor.knowction.module.msgcenter.model.NewQuestionInfo;
import com.syronor.knowction.module.question.model.IssueBean;
import com.syronor.knowction.module.question.presenter.answerer.AnswerQuestionActivity;
import com.syronor.knowction.module.question.presenter.answerer.EditExtraAnswerActivity;
import com.syronor.knowction.module.question.presenter.questioner.ReadAnswerActivity;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.reflect.TypeToken;
import com.syronor.knowction.widget.recyclerview.BaseViewHolder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.litepal.crud.DataSupport;
import org.litepal.crud.callback.FindMultiCallback;

import retrofit2.Call;

public class QuestionMessageActivity extends BaseListActivity<NewQuestionInfo> {
/**
 * Static, so it is shared by every instance and outlives a recreated activity. It holds the next
 * page to request, because each request post-increments it, and only loadData(1) resets it.
 */
private static int pageNo = 1;
private Context context;
/**
 * Placed between the message title and the bounty price in row titles.
 */
private final String separator = "  ";
/**
 * The stored user id, compared with the issue owner's username when a row is tapped to choose
 * which screen opens.
 */
private String currentUsername;

@Override protected void initLayout()
{
	setContentWithTitleBar(R.layout.activity_question_message,
			R.drawable.icon_navigation_back, R.string.title_question_message,
			-1);
	context = this;

}

@Override protected void initData(Bundle savedInstanceState)
{
	super.initData(savedInstanceState);
	recyclerView.refresh();
	currentUsername = CommonUtils
			.getPrefString(this, UserPrefKeys.userId);
}

@Override
public int getItemType(int position)
{
	// The returned type must match the cases in createViewHolder. A missing issue or an empty
	// image URL gives 2 (text layout), and a non-empty URL gives 1 (photo layout).
	IssueBean bean = dataList.get(position).getIssueInfo();
	return bean == null ? 2 : (TextUtils.isEmpty(bean.getImageUrl()) ? 2 : 1);
}

/**
 * 创建ViewHolder
 *
 * @param parent   父布局
 * @param viewType 数据类型
 */
@Override protected BaseViewHolder createViewHolder(ViewGroup parent, int viewType)
{
	// 加载一个布局
	if (viewType == 1)
	{
		return new QuestionPhotoViewHolder(
				LayoutInflater.from(parent.getContext()).inflate(
						R.layout.item_question_photo_message_layout, parent,
						false));
	}
	else if (viewType == 2)
	{
		return new QuestionTextViewHolder(
				LayoutInflater.from(parent.getContext()).inflate(
						R.layout.item_question_text_message_layout, parent,
						false));
	}
	// Only reached for types other than 1 and 2, which getItemType never returns.
	return null;
}

private void fetchMessages(final int page)
{
	String userId = CommonUtils
			.getPrefString(this, UserPrefKeys.userId);
	// The request uses pageNo, not the page argument, which only decides whether to clear. For
	// example, loadData(1) sets pageNo to 1, this call sends 1 and leaves pageNo at 2, and the
	// next loadData(2) sends 2.
	Call<HttpResult<JsonArray>> call = dataManager
			.createService(MessageApi.class).queryMessages(userId, pageNo++);
	dataManager.enqueueWithCode(call, new ApiClient.CodedCallback<JsonArray>()
	{
		@Override public void onSuccess(HttpResult<JsonArray> result)
		{
			// The first page replaces everything: the in-memory list and all stored
			// NewQuestionInfo rows are dropped before the new items are saved, so old messages
			// don't come back on reload.
			if (page == 1){
				dataList.clear();
				adapter.notifyDataSetChanged();
				DataSupport.deleteAll(NewQuestionInfo.class);
			}
			Logger.info("knowction", "result=" + result.getData());
			// Gson writes an empty JsonArray as "[]", so an empty page is normally caught by the
			// size check below rather than by isEmpty.
			String questions = result.getData().toString();
			if (TextUtils.isEmpty(questions))
			{
				recyclerView.setHasMore(false);
			} else
			{
				Gson parser = new Gson();
				List<NewQuestionInfo> parsed = parser.fromJson(questions,
						new TypeToken<ArrayList<NewQuestionInfo>>()
						{}.getType());
				if (parsed == null || parsed.size() == 0)
				{
					recyclerView.setHasMore(false);
				}
				else{
					// Parsed items are not appended directly. Each one is saved, and the whole
					// table is reloaded, so the list shows every page fetched since the last
					// refresh, sorted by date.
					for(NewQuestionInfo info:parsed){
						info.save();
					}
					loadLocalMessages();
					recyclerView.setHasMore(true);
				}
				recyclerView.finishLoading();
			}
		}

		@Override public void onError(int code, String msg)
		{
			// Any error ends paging for this session until a page-1 load resets it.
			Logger.debug("QuestionMessage", "errorCode=" + code + ", errorMsg=" + msg + ", page=" + pageNo);
			recyclerView.setHasMore(false);
			recyclerView.finishLoading();
			adapter.notifyDataSetChanged();
		}
	});
}

private void loadLocalMessages(){
	// The query runs asynchronously, and its callback replaces dataList wholesale, newest date
	// first.
	DataSupport.order("date desc").findAsync(NewQuestionInfo.class)
			.listen(new FindMultiCallback()
			{
				@Override public <T> void onFinish(List<T> t)
				{
					dataList.clear();
					dataList.addAll((Collection<? extends NewQuestionInfo>) t);
					adapter.notifyDataSetChanged();
				}
			});
}

@Override public void loadData(int page)
{
	// Created lazily so fetchMessages and the callbacks always have a list to clear and fill.
	if (dataList == null)
	{
		dataList = new ArrayList<>();
	}
	if(page == 1){
		pageNo = 1;
	}
	fetchMessages(page);
}

/**
 * View Holder
 */
class QuestionTextViewHolder extends BaseViewHolder
{
	private TextView dateView;
	private ImageView newMarkView;
	private TextView titleView;
	private TextView contentView;
	private View cardLayout;

	QuestionTextViewHolder(View itemView)
	{
		super(itemView);
		dateView = itemView.findViewById(R.id.tv_message_data);
		newMarkView = itemView.findViewById(R.id.iv_new_message_mark);
		titleView = itemView.findViewById(R.id.tv_message_title);
		contentView = itemView.findViewById(R.id.tv_message_content);
		cardLayout = itemView.findViewById(R.id.layout_msg_card);
	}

	@Override protected void bindData(int position)
	{
		NewQuestionInfo info = dataList.get(position);
		if (info != null)
		{
			Logger.debug("devtrace","onBindViewHolder position="+position+", targetId="+info.getTargetId());
			IssueBean bean = info.getIssueInfo();
			// The date label is hidden when this row's timestamp equals the previous row's.
			// isSameDate compares exact millisecond values, so only identical timestamps share a
			// label.
			dateView.setVisibility(isSameDate(position) ? View.GONE : View.VISIBLE);
			dateView.setText(formatTime(info.getDate()));
			newMarkView.setVisibility(info.getIsRead() == 0 ? View.VISIBLE : View.GONE);
			// The price and the "元赏金" suffix are added only when the message carries an issue;
			// otherwise the bare title is shown.
			String title = bean != null ? info.getTitle() + separator + bean.getPrice() + "元赏金" : info.getTitle() ;
			titleView.setText(title);
			if (bean != null)
			{
				contentView.setText(bean.getDescription());
			}

		}
	}

	@Override
	protected void onItemClick(View v, int position)
	{
		NewQuestionInfo info = dataList.get(position);
		if (info != null)
		{
			IssueBean bean = info.getIssueInfo();
			if(bean!=null) {
				contentView.setText(bean.getDescription());
				// The text holder picks its target by issue status: status 0 opens the answer
				// screen, and any other status opens the extra-answer editor. The photo holder
				// chooses by message type instead.
				int state = bean.getStatus();
				String id = bean.getIssueId();
				String owner = bean.getUsername();
				// A user who owns the issue goes to the answer-reading screen, and anyone else
				// goes to an answering screen.
				if(!currentUsername.equals(owner)){
					if(state == 0){
						Intent answerIntent = new Intent(context, AnswerQuestionActivity.class);
						answerIntent.putExtra("question_issue_id", id);
						context.startActivity(answerIntent);
					}else {
						Intent editIntent = new Intent(context, EditExtraAnswerActivity.class);
						editIntent.putExtra("extra_key_issue_id", id);
						context.startActivity(editIntent);
					}
				}else{
					//跳转到阅读回答界面
					Intent readIntent = new Intent(context, ReadAnswerActivity.class);
					readIntent.putExtra("extra_key_issue_id", id);
					context.startActivity(readIntent);
				}
				// Only unread messages trigger the server update. The mark is hidden at once,
				// while the stored flag changes only after the server confirms.
				if(info.getIsRead() == 0){
					markAsRead(info);
					newMarkView.setVisibility(View.GONE);
				}
			}
		}
	}
}

/**
 * View Holder
 */
class QuestionPhotoViewHolder extends BaseViewHolder
{
	private TextView dateView;
	private ImageView newMarkView;
	private ImageView imageView;
	private TextView titleView;
	private View cardLayout;
	private TextView detailView;

	QuestionPhotoViewHolder(View itemView)
	{
		super(itemView);
		dateView = itemView.findViewById(R.id.tv_message_data);
		newMarkView = itemView.findViewById(R.id.iv_new_message_mark);
		imageView = itemView.findViewById(R.id.iv_message_image);
		titleView = itemView.findViewById(R.id.tv_message_title);
		cardLayout = itemView.findViewById(R.id.layout_msg_card);
		detailView = itemView.findViewById(R.id.tv_message_detail);
	}

	@Override protected void bindData(int position)
	{
		NewQuestionInfo info = dataList.get(position);
		if (info != null)
		{
			Logger.debug("devtrace","onBindViewHolder position="+position+", targetId="+info.getTargetId());
			IssueBean bean = info.getIssueInfo();
			dateView.setVisibility(isSameDate(position) ? View.GONE : View.VISIBLE);
			dateView.setText(formatTime(info.getDate()));
			newMarkView.setVisibility(info.getIsRead() == 0 ? View.VISIBLE : View.GONE);
			if (bean != null)
			{
				// Same title format as the text holder, built only when an issue is present.
				String title = info.getTitle() + separator + bean.getPrice() + "元赏金" ;
				titleView.setText(title);
				// The detail line collapses when the description is empty, so the card doesn't
				// leave a blank gap.
				detailView.setVisibility(TextUtils.isEmpty(bean.getDescription()) ? View.GONE : View.VISIBLE);
				detailView.setText(bean.getDescription());
				if(!TextUtils.isEmpty(bean.getImageUrl())){
					imageView.setVisibility(View.VISIBLE);
					Glide.with(context).load(Uri.parse(bean.getImageUrl())).into(imageView);
				}else{
					imageView.setVisibility(View.GONE);
				}
			}else{
				imageView.setVisibility(View.GONE);
				titleView.setText(info.getTitle());
			}

		}
	}

	@Override
	protected void onItemClick(View v, int position)
	{
		NewQuestionInfo info = dataList.get(position);
		if (info != null)
		{
			IssueBean bean = info.getIssueInfo();
			if(bean!=null) {
				String type = info.getType();
				String id = bean.getIssueId();
				String owner = bean.getUsername();
				if(!currentUsername.equals(owner)){
					// Messages of type "17" or "22" open the answer screen; every other type opens
					// the extra-answer editor.
					if("17".equals(type) || "22".equals(type)){
						Intent answerIntent = new Intent(context, AnswerQuestionActivity.class);
						answerIntent.putExtra("question_issue_id", id);
						context.startActivity(answerIntent);
					}else {
						Intent editIntent = new Intent(context, EditExtraAnswerActivity.class);
						editIntent.putExtra("extra_key_issue_id", id);
						context.startActivity(editIntent);
					}
				}else{
					//跳转到阅读回答界面
					Intent readIntent = new Intent(context, ReadAnswerActivity.class);
					readIntent.putExtra("extra_key_issue_id", id);
					context.startActivity(readIntent);
				}
				if(info.getIsRead() == 0){
					markAsRead(info);
					newMarkView.setVisibility(View.GONE);
				}
			}
		}
	}
}

private void markAsRead(final NewQuestionInfo info){
	// The message type must be a numeric string, because Integer.valueOf throws
	// NumberFormatException otherwise. The call goes through the ApiClient singleton rather than
	// dataManager.
	Call<HttpResult<Boolean>> call = ApiClient.getInstance(AppContext.getInstance().getContext())
			.createService(MessageApi.class)
			.updateReadStatus(info.getTargetId(), CommonUtils.getPrefString(AppContext.getInstance().getContext(), UserPrefKeys.userId),
					Integer.valueOf(info.getType()));
	ApiClient.getInstance(AppContext.getInstance().getContext()).enqueueWithCode(call, new ApiClient.CodedCallback<Boolean>(){

		@Override public void onSuccess(HttpResult<Boolean> result)
		{
			Logger.info("knowction","markQuestionRead success==="+result.toString());

			// Saving after success persists the read flag, so the next reload from the table shows
			// no new-mark. If the call fails, the stored row stays unread.
			info.setIsRead(1);
			info.save();

		}

		@Override public void onError(int code, String msg)
		{
			Logger.info("knowction","markQuestionRead failed==="+msg);
		}
	});
}

/**
 * The first row has no predecessor, so its date label always shows.
 */
private boolean isSameDate(int position){
	if(position == 0){
		return false;
	}
	NewQuestionInfo lastInfo = dataList.get(position - 1);
	NewQuestionInfo itemInfo = dataList.get(position);
	return lastInfo.getDate() == itemInfo.getDate();
}

private String formatTime(long date){
	// Dates are in milliseconds and the difference is in seconds. abs treats future timestamps
	// like past ones. For example, a message 90 minutes old gives 5400 seconds, which falls below
	// 86400 and becomes 5400 / 3600 = 1, shown as "1小时前". A gap of 100000 seconds falls in the
	// yesterday branch.
	long diff = Math.abs(date - System.currentTimeMillis()) / 1000;
	String timeStr;
	if(diff < 60){ // 1分钟内展示刚刚
		timeStr = "刚刚";
	}else if(diff < 3600){ //1小时内展示分钟
		timeStr = diff / 60 + "分钟以前";
	}else if(diff < 86400){ //1天内展示小时
		timeStr = diff / 3600 + "小时前";
	}else if(diff < 172800){ //2天内展示昨天
		timeStr = "昨天 " + CommonUtils.formatTime(" HH:mm", date);
	}else if(diff < 259200){ //3天内展示前天
		timeStr = "前天 " + CommonUtils.formatTime(" HH:mm", date);
	}else{ //其余展示月日和时间
		timeStr = CommonUtils.formatTime("MM月dd日 HH:mm", date);
	}
	return timeStr;
}

}
