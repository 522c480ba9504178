/*
 * Binds a list of issue records, each a Gson LinkedTreeMap with string keys, to stacked swipe
 * cards that show the reward, an urgent label, notes, the first picture and the publish time.
 * During each bind the card asks the user API for the poster's record by username, and it fills in
 * the avatar, nickname and profile when the reply arrives. SwipeCardCallback reports each finished
 * swipe through handleSwipe. handleSwipe hands the item to the SwipeListener, removes it when the
 * direction flag is true, and signals when the list runs out. setItems replaces the whole list,
 * and every change triggers a full refresh.
 */
package com.syronor.knowction.module.home.adapter;

import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.gson.JsonObject;
import com.google.gson.internal.LinkedTreeMap;
import com.syronor.knowction.AppContext;
import com.syronor.knowction.ApiClient;
import com.syronor.knowction.CommonUtils;
import com.syronor.knowction.Logger;
import com.syronor.knowction.R;
import com.syronor.knowction.UserApi;
import com.syronor.knowction.http.bean.HttpResult;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import retrofit2.Call;

@SuppressWarnings("unchecked")
public class IssueSquareAdapter extends RecyclerView.Adapter<IssueSquareAdapter.IssueSquareViewHolder> {

  /**
   * The adapter owns this list; setItems copies entries into it instead of keeping the caller's
   * list, so later changes to that list do not reach the adapter.
   */
  private List<LinkedTreeMap> items = new ArrayList<>();

  /**
   * Receives swipe results; while it is null, handleSwipe does nothing at all, not even removing
   * the item.
   */
  private SwipeListener listener;

  @Override public IssueSquareViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    return createItemViewHolder(parent, viewType);
  }

  @Override public void onBindViewHolder(IssueSquareViewHolder holder, int position) {
    bindItemViewHolder(holder, position);
  }

  public IssueSquareViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
    return new IssueSquareViewHolder(
        LayoutInflater.from(parent.getContext()).inflate(R.layout.item_problems_square, parent,
            false));
  }

  public void bindItemViewHolder(final IssueSquareViewHolder holder, int position) {
    final LinkedTreeMap item = items.get(position);
    if (item != null) {
      // Gson reads JSON numbers into a LinkedTreeMap as Double, so the value is unboxed here; the
      // reward text truncates it, e.g. 5.0 is formatted as 5.
      double price = (double) item.get("price");
      holder.tvReward.setText(Html.fromHtml(String.format(
          holder.itemView.getContext().getString(R.string.notice_question_bonus),
          (int) price)));
      // Only a price of exactly 2.0 shows the urgent label; any other value, such as 3.0, hides it
      // and frees its space.
      if (price == 2.0) {
        holder.tvUrgentLabel.setVisibility(View.VISIBLE);
      } else {
        holder.tvUrgentLabel.setVisibility(View.GONE);
      }

      String description = (String) item.get("notes");
      if (TextUtils.isEmpty(description)) {
        holder.tvDescription.setVisibility(View.GONE);
      } else {
        holder.tvDescription.setVisibility(View.VISIBLE);
        holder.tvDescription.setText(description);
      }

      // filepath may hold several URLs joined by commas, and only the first is loaded; INVISIBLE
      // rather than GONE keeps the picture's space in the card when there is none.
      String urls = (String) item.get("filepath");
      if (TextUtils.isEmpty(urls)) {
        holder.imgPicture.setVisibility(View.INVISIBLE);
      } else {
        holder.imgPicture.setVisibility(View.VISIBLE);
        String url = CommonUtils.split(urls, ',')[0];
        Glide.with(holder.itemView.getContext()).load(url).into(holder.imgPicture);
      }

      // A String here, whatever its text, leaves the time blank; any other value is cast to
      // Double, truncated to long and formatted as month-day hour:minute.
      Object lastUpdateTimeObj = item.get("lastUpdateTime");
      if (lastUpdateTimeObj instanceof String) {
        holder.tvPublishTime.setText("");
      } else {
        holder.tvPublishTime.setText(
            holder.itemView.getContext()
                .getString(R.string.question_publish_time,
                    CommonUtils.formatTime("MM-dd HH:mm",
                        ((Double) lastUpdateTimeObj).longValue())));
      }

      String username = (String) item.get("username");
      // Each bind starts a new lookup by username. The avatar, nickname and profile are filled
      // only when it returns, and only while the card still shows this issue.
      holder.itemView.setTag(item);
      Call call =
          ApiClient.getInstance(AppContext.getInstance().getContext())
              .createService(UserApi.class)
              .getUserByUsername(username);
      ApiClient.getInstance(AppContext.getInstance().getContext())
          .enqueue(call, new ApiClient.ResultCallback<JsonObject>() {
            @Override public void onSuccess(HttpResult<JsonObject> result) {
              if (holder.itemView.getTag() != item) {
                return;
              }
              JsonObject responseUser = result.getData();
              try {
                // The Gson tree is re-read through org.json; a missing user object or a missing
                // logo, nickname or description key throws JSONException, which is caught and
                // logged so the user views are not updated.
                JSONObject object = new JSONObject(responseUser.toString());
                JSONObject userJson = object.getJSONObject("user");
                String logo = userJson.getString("logo");
                String nickname = userJson.getString("nickname");
                String profile = userJson.getString("description");
                // thumbnail(0.1f) shows the avatar at a tenth of its size while the full image
                // loads.
                Glide.with(holder.itemView.getContext()).load(logo).thumbnail(0.1f)
                    .into(holder.imgAvatar);
                holder.tvNickname.setText(nickname);
                holder.tvProfile.setText(profile);
              } catch (Exception e) {
                Logger.error("knowction",
                    "getUserInfo fail:" + e.getMessage());
              }
            }

            // A failed lookup is only logged; the avatar, nickname and profile views keep whatever
            // they last showed.
            @Override public void onError(String exceptionMessage) {
              Logger.error("knowction", "getUserInfo fail:" + exceptionMessage);
            }
          });
    }
  }

  /**
   * Returns the total number of items in the data set held by the adapter.
   *
   * @return The total number of items in this adapter.
   */
  @Override public int getItemCount() {
    return items.size();
  }

  /**
   * Requires at least one item: with an empty list the index is -1 and ArrayList.get throws
   * IndexOutOfBoundsException.
   */
  public LinkedTreeMap getLastItem() {
    return items.get(getItemCount() - 1);
  }

  /**
   * SwipeCardCallback.onSwiped calls this with the holder's adapter position and the direction
   * flag it recorded. The listener sees the item before any removal, so it gets the item even when
   * it is the last one. A false flag keeps the item in place, and notifyDataSetChanged then
   * rebinds every visible card.
   */
  void handleSwipe(int currentPos, boolean swipeRight) {
    if (listener != null) {
      listener.onSwiped(swipeRight, items.get(currentPos));
      if (swipeRight) {
        items.remove(currentPos);
        // onEmpty fires only after a removal leaves the list empty, never on a swipe that keeps
        // the item.
        if (items.isEmpty()) {
          listener.onEmpty();
        }
      }
      Logger.debug("knowction",
          "swipe item :====" + currentPos + swipeRight + items.size());
      notifyDataSetChanged();
    }
  }

  /**
   * Removes by equals on the map, so the first equal entry goes; if none matches, the list stays
   * unchanged but the empty check and the refresh still run.
   */
  public void removeItem(LinkedTreeMap item) {
    items.remove(item);
    if (items.isEmpty()) {
      listener.onEmpty();
    }
    notifyDataSetChanged();
  }

  /**
   * A null list simply clears the adapter.
   */
  public void setItems(List<LinkedTreeMap> items) {
    this.items.clear();
    if (items != null) this.items.addAll(items);
    notifyDataSetChanged();
  }

  public void setSwipeListener(SwipeListener listener) {
    this.listener = listener;
  }

  /**
   * Looks up the card's views once per inflated layout, so binding does not search the view tree
   * again.
   */
  class IssueSquareViewHolder extends RecyclerView.ViewHolder {

    TextView tvReward;
    TextView tvUrgentLabel;
    TextView tvDescription;
    ImageView imgPicture;
    ImageView imgAvatar;
    TextView tvNickname;
    TextView tvProfile;
    TextView tvPublishTime;

    IssueSquareViewHolder(View itemView) {
      super(itemView);

      tvReward = (TextView) itemView.findViewById(R.id.tv_issue_reward);
      tvUrgentLabel = (TextView) itemView.findViewById(R.id.tv_urgent_label);
      tvDescription = (TextView) itemView.findViewById(R.id.tv_issue_description);
      imgPicture = (ImageView) itemView.findViewById(R.id.img_issue_picture);
      imgAvatar = (ImageView) itemView.findViewById(R.id.img_opposite_user_avatar);
      tvNickname = (TextView) itemView.findViewById(R.id.tv_opposite_user_nickname);
      tvProfile = (TextView) itemView.findViewById(R.id.tv_opposite_user_profile);
      tvPublishTime = (TextView) itemView.findViewById(R.id.tv_issue_publish_time);
    }
  }

  /**
   * onSwiped carries the direction flag and the swiped item; onEmpty follows a removal that leaves
   * no items.
   */
  public interface SwipeListener {
    void onSwiped(boolean swipedRight, LinkedTreeMap item);

    void onEmpty();
  }
}
