/*
 * Turns one picture into a paid photo question through a chain of asynchronous steps.
 * onViewCreated decodes the picture and posts the crop box setup. The submit button crops and
 * saves the boxed part, and fetchAccount loads the balances. The pay sheet then collects a source
 * and a password, and the finished password starts pay, which uploads the file and hands the URL
 * to publish for encryption and addIssueWithPicture. The sheet, the source picker, the
 * insufficient-balance dialog and the final request all share balances, selectedPayIndex and
 * paymentMultiplier, while registerAccountReceiver lets the recharge and password screens lead
 * back into fetchAccount.
 */
package com.syronor.knowction.module.question.presenter.questioner;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import com.google.gson.internal.LinkedTreeMap;
import com.syronor.knowction.AccountApi;
import com.syronor.knowction.ApiClient;
import com.syronor.knowction.BitmapDecoder;
import com.syronor.knowction.CommonAlertDialog;
import com.syronor.knowction.CommonUtils;
import com.syronor.knowction.ImageUtils;
import com.syronor.knowction.IssueApi;
import com.syronor.knowction.Logger;
import com.syronor.knowction.OptionPicker;
import com.syronor.knowction.PayDialog;
import com.syronor.knowction.R;
import com.syronor.knowction.RotatedBitmap;
import com.syronor.knowction.RsaUtils;
import com.syronor.knowction.UserApi;
import com.syronor.knowction.UserPrefKeys;
import com.syronor.knowction.activity.AuthenticatingActivity;
import com.syronor.knowction.base.BaseActivity;
import com.syronor.knowction.crop.CropImageView;
import com.syronor.knowction.crop.HighlightView;
import com.syronor.knowction.http.bean.HttpResult;
import com.syronor.knowction.module.question.QuestionActivity;
import com.syronor.knowction.module.question.QuestionMainActivity;
import com.syronor.knowction.widget.PasswordEditView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

/**
 * Crops a question photo, taken by the camera (JPEG bytes and their rotation) or picked from the
 * gallery (a Uri), and publishes it as a paid photo question with the steps of
 * TextQuestionFragment: the account, the pay source, the pay password encrypted with the server's
 * key pair. The cropped picture is uploaded and sent with addIssueWithPicture. Success opens the
 * answer screen and ends the host with RESULT_OK; back returns to the live camera preview.
 */
public class PhotoEditFragment extends Fragment {

    /** In this order: the pay index sent to the server. */
    private static final String[] PAY_SOURCES = {"账户余额", "收入", "提溜币"};

    /**
     * The host, cast in onCreate; it supplies apiClient through dataManager and receives the
     * finish, restartCamera and soft-keyboard calls.
     */
    private BaseActivity activity;
    private ApiClient apiClient;
    private CropImageView cropImageView;
    private HighlightView highlightView;
    /**
     * The upright decoded picture; the crop box is laid out in its pixel space and cropPicture
     * cuts from it.
     */
    private Bitmap bitmap;
    /**
     * Set only by a successful cropPicture; pay uploads it, and pay is reachable only after that
     * crop because the submit tap calls fetchAccount only when cropPicture returns true.
     */
    private File picture;
    /**
     * Pixel size of the crop, kept as strings because they are passed that way to
     * addIssueWithPicture.
     */
    private String pictureWidth, pictureHeight;
    /**
     * Built by showPaymentSheet and kept while it is showing; the publish error paths clear its
     * password field.
     */
    private PayDialog paymentSheet;
    /** rechargeAcount, incomeAcount, diliuAcount, as the account was last fetched. */
    private double[] balances;
    /**
     * Index into both PAY_SOURCES and balances. It stays -1 until showPaymentSheet finds a source
     * that covers the price or the picker sets one.
     */
    private int selectedPayIndex = -1;
    /** The price: 1, or 2 with the urgent toggle. */
    private int paymentMultiplier = 1;
    /**
     * Non-null only while a one-shot receiver is waiting; registerAccountReceiver checks it to
     * avoid a second registration.
     */
    private BroadcastReceiver accountReceiver;

    /**
     * Camera entry point: the JPEG bytes and the degrees decodePicture turns them by. There is no
     * Uri argument, so close pops the back stack.
     */
    public static PhotoEditFragment newInstance(byte[] jpeg, int rotation) {
        PhotoEditFragment fragment = new PhotoEditFragment();
        Bundle args = new Bundle();
        args.putByteArray("bitmap_byte_array", jpeg);
        args.putInt("rotation", rotation);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Gallery entry point: only the Uri is set, so decodePicture takes the rotation from EXIF and
     * close finishes the activity.
     */
    public static PhotoEditFragment newInstanceWithUri(Uri uri) {
        PhotoEditFragment fragment = new PhotoEditFragment();
        Bundle args = new Bundle();
        args.putParcelable("image_uri", uri);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast requires the host to be a BaseActivity; onCreate runs after attachment, so
        // getActivity is set here.
        activity = (BaseActivity) getActivity();
        apiClient = activity.dataManager;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_photo_edit, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The cancel button is wired before decoding, so the user can still leave when the picture
        // fails to load.
        view.findViewById(R.id.cancel_edit_photo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });
        bitmap = decodePicture();
        // On a failed decode, no crop view, submit listener or crop box is set up, and only cancel
        // works.
        if (bitmap == null) {
            CommonUtils.showToast(activity, getString(R.string.photo_question_load_failed));
            return;
        }
        cropImageView = (CropImageView) view.findViewById(R.id.edit_photo_);
        // The bitmap is already upright from decodePicture, so it is given rotation 0.
        cropImageView.setImageState(new RotatedBitmap(bitmap, 0), true);
        view.findViewById(R.id.btn_submit_photo_question).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // cropPicture is false until the posted crop box exists and whenever saving fails;
                // in those cases the tap does nothing.
                if (cropPicture()) {
                    fetchAccount();
                }
            }
        });
        // As in EditSavePhotoFragment, the crop box is set once the view has taken the picture.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                cropImageView.initScaleType();
                int width = bitmap.getWidth();
                int height = bitmap.getHeight();
                // Centred box of 90% width and 80% height. For a 1000x800 picture: w=900, h=640,
                // x=50, y=80, so the box spans (50,80) to (950,720).
                int w = (int) (width * 0.9);
                int h = (int) (height * 0.8);
                int x = (width - w) / 2;
                int y = (height - h) / 2;
                highlightView = new HighlightView(cropImageView);
                // The box is given in bitmap pixels, the same space cropPicture later cuts the
                // bitmap in, and the image rectangle is the whole bitmap.
                highlightView.initialize(cropImageView.getUnrotatedMatrix(), new Rect(0, 0, width, height),
                        new RectF(x, y, x + w, y + h), false);
                cropImageView.addHighlightView(highlightView);
                highlightView.setVisible(true);
                cropImageView.invalidate();
            }
        });
    }

    /** The camera's bytes, or the picked file's bytes turned upright by its EXIF orientation. */
    private Bitmap decodePicture() {
        Bundle args = getArguments();
        Uri uri = args.getParcelable("image_uri");
        byte[] jpeg = args.getByteArray("bitmap_byte_array");
        int rotation = args.getInt("rotation");
        // A picked image is copied to one fixed cache file, which each pick overwrites.
        // getExifRotationDegrees takes a file path, and the bytes read on the way are reused for
        // decoding, so the Uri is read only once.
        if (uri != null) {
            File copy = new File(activity.getCacheDir(), "picked_question_picture");
            try (InputStream in = activity.getContentResolver().openInputStream(uri);
                 OutputStream out = new FileOutputStream(copy)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                // Reads in 8 KB blocks into memory, so the same bytes can be written to the copy
                // and decoded afterwards.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    bytes.write(buffer, 0, n);
                }
                jpeg = bytes.toByteArray();
                out.write(jpeg);
            } catch (IOException | RuntimeException e) {
                Logger.logException(e);
                return null;
            }
            // Read after the try block, so the copy has been fully written and closed first.
            rotation = ImageUtils.getExifRotationDegrees(copy.getPath());
        }
        Bitmap decoded = BitmapDecoder.decodeByteArray(activity, jpeg);
        // A failed decode stays null, and rotation 0 skips making a rotated copy. For example, a
        // camera shot passed with rotation 90 is turned 90 degrees before display.
        return decoded == null || rotation == 0 ? decoded : ImageUtils.rotateBitmap(decoded, rotation);
    }

    /** Saves the part inside the crop box as the question's picture; false before the box is set. */
    private boolean cropPicture() {
        if (highlightView == null) {
            return false;
        }
        // The box in bitmap pixels; the default box on a 1000x800 picture gives left 50, top 80,
        // 900 wide and 640 high.
        Rect r = highlightView.getScaledRect(1.0f);
        Bitmap cropped = Bitmap.createBitmap(bitmap, r.left, r.top, r.width(), r.height());
        // A timestamp to the second names the JPEG saved in the app's external files directory.
        String name = "pic_" + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + ".jpg";
        String path = CommonUtils.saveBitmapToDir(activity.getExternalFilesDir(null).getAbsolutePath(), name, cropped);
        // A null path from the save stops the submit, and no account fetch starts.
        if (path == null) {
            return false;
        }
        picture = new File(path);
        // The question is sent with the crop's size, not the whole picture's.
        pictureWidth = String.valueOf(r.width());
        pictureHeight = String.valueOf(r.height());
        return true;
    }

    /** Back: the gallery's screen closes; on a camera screen this page leaves its back stack. */
    private void close() {
        // The presence of the Uri argument is what tells the two entry points apart.
        if (getArguments().getParcelable("image_uri") != null) {
            activity.finish();
        } else {
            getFragmentManager().popBackStack();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A receiver still waiting for a recharge or password change is removed here, so it cannot
        // call fetchAccount after the fragment is gone.
        if (accountReceiver != null) {
            LocalBroadcastManager.getInstance(activity).unregisterReceiver(accountReceiver);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Taking the picture stopped the preview, so leaving this page starts it again.
        if (isRemoving() && !activity.isFinishing()) {
            // Only a removal inside a live activity restarts the preview; a finishing activity
            // takes the camera screen with it.
            if (activity instanceof QuestionMainActivity) {
                ((QuestionMainActivity) activity).restartCamera();
            } else if (activity instanceof QuestionActivity) {
                ((QuestionActivity) activity).restartCamera();
            }
        }
    }

    /** As TextQuestionFragment.fetchAccount: no account leads to recharging, no pay password to setting one. */
    private void fetchAccount() {
        // The stored user id is the key for the account request; without one, no request is made.
        String id = CommonUtils.getPrefString(activity, UserPrefKeys.userId);
        if (TextUtils.isEmpty(id)) {
            CommonUtils.showToast(activity, "获取用户信息失败！");
            return;
        }
        apiClient.enqueueWithCode(apiClient.createService(AccountApi.class).getAccount(id), new ApiClient.CodedCallback<Object>() {
            @Override
            public void onSuccess(HttpResult<Object> result) {
                Object data = result.getData();
                // The type of data picks the branch. A String means there is no account to read,
                // so recharge is offered and the receiver fetches again once the account changes.
                // A map is the account itself.
                if (data instanceof String) {
                    CommonUtils.showRechargeDialog(activity);
                    registerAccountReceiver();
                } else if (data instanceof LinkedTreeMap) {
                    LinkedTreeMap account = (LinkedTreeMap) data;
                    // Gson stores JSON numbers in a LinkedTreeMap as Double, which the casts rely
                    // on. The order matches PAY_SOURCES, so one index serves both arrays.
                    balances = new double[]{(double) account.get("rechargeAcount"), (double) account.get("incomeAcount"),
                            (double) account.get("diliuAcount")};
                    // An empty or missing paypwd asks for a password to be set first; with
                    // retypeOnCancel false, cancelling does not reopen the keyboard.
                    if (TextUtils.isEmpty((String) account.get("paypwd"))) {
                        showPasswordDialog("您未设置支付密码，请先设置支付密码", "取消", "设置密码", false);
                    } else {
                        showPaymentSheet();
                    }
                }
            }

            @Override
            public void onError(int code, String msg) {
                CommonUtils.showToast(activity, "获取账户余额失败");
            }
        });
    }

    private void showPaymentSheet() {
        // Listeners are attached only when a new sheet is built. A call while one is showing only
        // recomputes and shows the chosen source.
        if (paymentSheet == null || !paymentSheet.isShowing()) {
            paymentSheet = new PayDialog(activity);
            paymentSheet.getPasswordEditView().setOnFinishInput(new PasswordEditView.OnFinishInputListener() {
                @Override
                public void onPasswordComplete(String password) {
                    // Completing the password input is the only trigger for payment.
                    pay(password);
                }
            });
            paymentSheet.setOnPayMethodClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    pickPaySource();
                }
            });
            paymentSheet.getMultiplierButton().setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // The multiplier is both the price shown and the amount that balances are
                    // compared with in pickPaySource and showInsufficientBalanceDialog. For
                    // example, when checked it is 2, and a balance of 1.5 no longer covers it.
                    paymentMultiplier = isChecked ? 2 : 1;
                    paymentSheet.setPrice(isChecked ? "2.00" : "1.00");
                    paymentSheet.setTotalPrice(isChecked ? "2.00" : "1.00");
                }
            });
        }
        // The first source that covers the price; when none does, the earlier choice stays.
        for (int i = 0; i < balances.length; i++) {
            // Example: balances {0.5, 3.0, 10.0} pick index 1 at price 1 and at price 2. Balances
            // {0.5, 0.2, 0.0} pick nothing at price 1.
            if (balances[i] >= paymentMultiplier) {
                selectedPayIndex = i;
                break;
            }
        }
        // When no source has been found, the sheet is given no method.
        paymentSheet.setPayMethod(selectedPayIndex == -1 ? null : PAY_SOURCES[selectedPayIndex]);
    }

    private void pickPaySource() {
        List<String> options = new ArrayList<>();
        // Options follow PAY_SOURCES order, so the picked position is directly the pay index. The
        // third source is counted in units, the other two in yuan.
        options.add(PAY_SOURCES[0] + ": " + balances[0] + "元");
        options.add(PAY_SOURCES[1] + ": " + balances[1] + "元");
        options.add(PAY_SOURCES[2] + ": " + balances[2] + "个");
        OptionPicker picker = new OptionPicker.OptionPickerBuilder(activity, new OptionPicker.OnOptionSelectedListener() {
            @Override
            public void onOptionSelected(int position, int option2, int option3, View v) {
                selectedPayIndex = position;
                paymentSheet.setPayMethod(PAY_SOURCES[position]);
                // A short source is still stored as the selection. A covering source reopens the
                // keyboard after 300 ms so the password can be typed.
                if (balances[position] >= paymentMultiplier) {
                    activity.toggleSoftInputDelayed(300L);
                } else if (position == 0) {
                    // Only the first source leads to recharging; for the other two, a toast points
                    // the user to it.
                    CommonUtils.showRechargeDialog(activity);
                    registerAccountReceiver();
                } else {
                    CommonUtils.showToast(activity, position == 1 ? "您的收入余额不足，请选择充值账户进行支付"
                            : "您的提溜币不足，请选择充值账户进行支付");
                }
            }
        }).setTitle("选择支付方式").setCyclic(false).setCancelable(true).build();
        picker.setOptions(options, null, null);
        // The picker opens on the current choice.
        picker.setSelection(selectedPayIndex);
        picker.show();
    }

    /** Uploads the cropped picture, then publishes the question with it. */
    private void pay(final String password) {
        // The loading indicator stays up through upload, key fetch and publish, and each branch
        // that ends the chain dismisses it.
        CommonUtils.showLoading(activity, R.string.upload_data_processing);
        MultipartBody.Part part = MultipartBody.Part.createFormData("file", picture.getName(),
                RequestBody.create(MediaType.parse("image/jpeg"), picture));
        apiClient.enqueue(apiClient.createService(UserApi.class).upload(part), new ApiClient.ResultCallback<String>() {
            @Override
            public void onSuccess(HttpResult<String> result) {
                // The upload's data is the picture URL that publish sends with the question.
                publish(password, result.getData());
            }

            @Override
            public void onError(String errorMsg) {
                CommonUtils.dismissLoading();
                CommonUtils.showToast(activity, errorMsg);
            }
        });
    }

    private void publish(final String password, final String pictureUrl) {
        // A key pair is fetched for each publish, and the password is encrypted with its modulus
        // and exponent right before the question is sent.
        apiClient.enqueue(apiClient.createService(AccountApi.class).getKeyPair(), new ApiClient.ResultCallback<LinkedTreeMap>() {
            @Override
            public void onSuccess(HttpResult<LinkedTreeMap> result) {
                LinkedTreeMap keyPair = result.getData();
                String encryptedPass;
                try {
                    // If building the key or encrypting fails, the chain ends after logging and
                    // hiding the loader, with no toast.
                    encryptedPass = RsaUtils.encrypt(RsaUtils.parsePublicKey((String) keyPair.get("modulus"),
                            (String) keyPair.get("exponent")), password);
                } catch (Exception e) {
                    Logger.logException(e);
                    CommonUtils.dismissLoading();
                    return;
                }
                IssueApi issueApi = apiClient.createService(IssueApi.class);
                // Every argument comes from state set earlier: the multiplier as the price, the
                // uploaded URL, the crop size and the chosen pay index.
                apiClient.enqueueWithCode(issueApi.addIssueWithPicture(paymentMultiplier, pictureUrl, pictureWidth, pictureHeight,
                        selectedPayIndex, encryptedPass), new ApiClient.CodedCallback<Object>() {
                    @Override
                    public void onSuccess(HttpResult<Object> result) {
                        CommonUtils.dismissLoading();
                        CommonUtils.showToast(activity, "提交问题成功");
                        Object data = result.getData();
                        // The answer screen opens only when the reply carries the new question;
                        // the host is finished with RESULT_OK in either case.
                        if (data instanceof LinkedTreeMap) {
                            LinkedTreeMap issues = (LinkedTreeMap) ((LinkedTreeMap) data).get("issues");
                            Intent intent = new Intent(activity, ReadAnswerActivity.class);
                            intent.putExtra("extra_key_issue_id", (String) issues.get("_id"));
                            startActivity(intent);
                        }
                        activity.setResult(Activity.RESULT_OK);
                        activity.finish();
                    }

                    @Override
                    public void onError(int code, String msg) {
                        CommonUtils.dismissLoading();
                        // The typed password is cleared on every error, so the next attempt starts
                        // empty.
                        paymentSheet.getPasswordEditView().setText("");
                        // Here -1 is a wrong password: the keyboard hides, and the dialog offers
                        // retyping on cancel or resetting on confirm. -100 leads to the
                        // insufficient-balance handling.
                        if (code == -1) {
                            activity.hideSoftInput();
                            showPasswordDialog(getString(R.string.msg_content_password_error),
                                    getString(R.string.action_text_reedit_password), getString(R.string.action_text_reset_password), true);
                        } else if (code == -100) {
                            showInsufficientBalanceDialog();
                        } else {
                            CommonUtils.showToast(activity, msg);
                        }
                    }
                });
            }

            @Override
            public void onError(String errorMsg) {
                CommonUtils.dismissLoading();
                paymentSheet.getPasswordEditView().setText("");
                CommonUtils.showToast(activity, errorMsg);
            }
        });
    }

    /** Confirm goes to AuthenticatingActivity to set or reset the pay password; cancel may retype it. */
    private void showPasswordDialog(String content, String cancelText, String confirmText, final boolean retypeOnCancel) {
        CommonAlertDialog alertDialog = new CommonAlertDialog(activity, -1);
        alertDialog.setTitle(-1);
        alertDialog.setContent(content);
        alertDialog.setCancelText(cancelText);
        alertDialog.setConfirmText(confirmText);
        final Dialog dialog = alertDialog.getDialog();
        alertDialog.setOnConfirmClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // The receiver is registered before leaving, so setting the password leads back
                // into fetchAccount and the pay sheet.
                registerAccountReceiver();
                startActivity(new Intent(activity, AuthenticatingActivity.class));
            }
        });
        alertDialog.setOnCancelClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (retypeOnCancel) {
                    activity.toggleSoftInputDelayed(300L);
                }
            }
        });
    }

    /** The chosen source was short: recharge, or pay from the account balance when it covers the price. */
    private void showInsufficientBalanceDialog() {
        // Example at price 1 with balances {5, 0.5, 0}: having chosen index 1 offers paying from
        // index 0. Having chosen index 0, or balances[0] being 0.8, offers recharging instead.
        if (selectedPayIndex == 0 || balances[0] < paymentMultiplier) {
            CommonUtils.showRechargeDialog(activity);
            registerAccountReceiver();
            return;
        }
        CommonAlertDialog alertDialog = new CommonAlertDialog(activity, -1);
        alertDialog.setTitle(-1);
        alertDialog.setContent("您当前账户余额不够，可用充值账户余额进行支付");
        alertDialog.setCancelText(R.string.action_cancel);
        alertDialog.setConfirmText("重新支付");
        final Dialog dialog = alertDialog.getDialog();
        alertDialog.setOnConfirmClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Confirm only switches the source; the password must be entered again to retry.
                selectedPayIndex = 0;
                paymentSheet.setPayMethod(PAY_SOURCES[0]);
                dialog.dismiss();
            }
        });
        alertDialog.setOnCancelClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    /** One account fetch when the account or the pay password changes (recharged, password set). */
    private void registerAccountReceiver() {
        // Only one receiver exists at a time; calls made while one is waiting do nothing.
        if (accountReceiver != null) {
            return;
        }
        accountReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The receiver unregisters itself on its first broadcast, so each registration
                // leads to a single fetch.
                LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
                accountReceiver = null;
                fetchAccount();
            }
        };
        IntentFilter filter = new IntentFilter();
        // Either action triggers it: an account change after recharging, or a pay password change.
        filter.addAction("com.syronor.knowction.ACCOUNT_CHANGE_ACTION");
        filter.addAction("com.syronor.knowction.PAYPWD_CHANGE_ACTION");
        LocalBroadcastManager.getInstance(activity).registerReceiver(accountReceiver, filter);
    }
}
