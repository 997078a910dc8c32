/*
 * Drives the login screen that uses a phone number and an SMS code, and sends two requests over
 * OkHttp. Tapping the code label checks the phone, starts a 60-second countdown on that label and
 * asks the server to send a code. Tapping next checks the phone again and posts the phone, the
 * code and a channel code to the login endpoint. Replies arrive on a background thread and are
 * parsed from JSON; messages reach the user through toasts run with runOnUiThread. A successful
 * login writes the token fields to MyApplication statics and SPUtils, opens HomeActivity and
 * finishes the host activity.
 */
package com.sm.yangyangyp.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.sm.yangyangyp.MyApplication;
import com.sm.yangyangyp.R;
import com.sm.yangyangyp.Url;
import com.sm.yangyangyp.activity.HomeActivity;
import com.sm.yangyangyp.activity.WebActivity;
import com.sm.yangyangyp.activity.WebActivity2;
import com.sm.yangyangyp.bean.CodeBean;
import com.sm.yangyangyp.bean.TokenBean;
import com.sm.yangyangyp.utils.GsonUtils;
import com.sm.yangyangyp.utils.LoadingManager;
import com.sm.yangyangyp.utils.MyUtils;
import com.sm.yangyangyp.utils.SPUtils;
import com.sm.yangyangyp.utils.StringUtils;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class MessLoginFragment extends Fragment implements View.OnClickListener {

    /**
     * The running code countdown, or null when none is running; it is a field so that
     * onDestroyView and onFinish can cancel and clear it.
     */
    CountDownTimer countDownTimer;
    /**
     * Toggle state shown by the circle image: true shows circle2 and false shows circle1, and it
     * flips on each tap.
     */
    private boolean isSelect = true;
    private ImageView circle;
    private TextView codeTxt;
    private EditText phoneEt, codeEt;
    /**
     * Phone number with spaces removed, captured by onClick; login reads this field rather than a
     * parameter, so onClick must set it first.
     */
    private String phoneStr;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_mess, container, false);
        TextView p = view.findViewById(R.id.protocal);
        TextView p2 = view.findViewById(R.id.protocal2);
        phoneEt = view.findViewById(R.id.phone);
        codeEt = view.findViewById(R.id.code_et);
        p.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getContext(), WebActivity.class));
            }
        });
        p2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getContext(), WebActivity2.class));
            }
        });

        codeTxt = view.findViewById(R.id.code);
        // The code label and the next button share this fragment's onClick, which tells them apart
        // by view id.
        codeTxt.setOnClickListener(this);
        circle = view.findViewById(R.id.circle);
        circle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isSelect = !isSelect;
                if (isSelect) {
                    circle.setImageResource(R.mipmap.circle2);
                } else {
                    circle.setImageResource(R.mipmap.circle1);
                }

            }
        });

        Button btn = view.findViewById(R.id.btn_next);
        btn.setOnClickListener(this);
        return view;
    }


    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.code) {//获取验证码
            // Spaces are removed before validation, so input such as 138 0000 0000 is checked and
            // sent as one run of digits.
            phoneStr = phoneEt.getText().toString().replaceAll(" ", "");
            if (MyUtils.isMobile(phoneStr)) {
                // The countdown starts before the request is sent and is not reset if the request
                // fails, so a retry waits the full 60 seconds.
                countDownTime(codeTxt, 60000);
                getCode(phoneStr);
            } else {
                Toast.makeText(getContext(), "请输入正确的手机号", Toast.LENGTH_SHORT).show();
            }

        } else if (v.getId() == R.id.btn_next) {//登录
            phoneStr = phoneEt.getText().toString().replaceAll(" ", "");
            if (!MyUtils.isMobile(phoneStr)) {
                Toast.makeText(getContext(), "请输入正确的手机号", Toast.LENGTH_SHORT).show();
                return;
            }
            String code = codeEt.getText().toString();
            if (StringUtils.isNotEmpty(code)) {
                login(code);
            } else {
                Toast.makeText(getContext(), "验证码不能为空", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Posts the login form and handles the reply on OkHttp's callback thread; the progress dialog
     * shown here is dismissed on both failure and response.
     */
    private void login(String code) {
        LoadingManager.showProgressDialog(getContext());
        String url = Url.BaseUrl + "api/auth/login/index";

        // The SMS code is sent in the password field; the channel code falls back to channelsCode2
        // whenever channelsCode is empty.
        RequestBody body = new FormBody.Builder()
                .add("phone", phoneStr)
                .add("password", code)
                .add("channels_code", StringUtils.isEmpty(MyApplication.channelsCode) ? MyApplication.channelsCode2 : MyApplication.channelsCode)
                .build();
        Request request = new Request.Builder()
                .url(url)
                .addHeader("User-Agent", "Zuyu_Android")
                .post(body)
                .build();
        OkHttpClient mOkHttpClient = new OkHttpClient();
        Call call = mOkHttpClient.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Network failures are only logged, so the user sees the dialog close with no
                // message.
                Log.e("----------->", "onFailure: " + e.getMessage());
                LoadingManager.dismissProgressDialog();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                LoadingManager.dismissProgressDialog();
                Log.e("----------->", "response=" + response.code());
                // The body is read before the activity check, so it is consumed even when the
                // reply is then dropped.
                String json = response.body().string();
                // Null once the user has left the screen; the answer is then dropped.
                FragmentActivity activity = getActivity();
                if (activity == null) {
                    return;
                }
                TokenBean tokenBean = GsonUtils.GsonToBean(json, TokenBean.class);
                if (tokenBean != null) {
                    // A toast must be shown on the UI thread, and this callback does not run on
                    // it.
                    if (tokenBean.getStatus() != 0) {//status不为0，提示错误信息
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(activity, tokenBean.getMsg(), Toast.LENGTH_SHORT).show();
                            }
                        });
                    } else {//登录成功
                        // Status 0 with no data does nothing further and leaves the user on this
                        // screen.
                        if (tokenBean.getData() != null) {
                            MyApplication.token = tokenBean.getData().getNew_token();
                            MyApplication.phone = phoneStr;
                            MyApplication.tokenType = tokenBean.getData().getToken_type();
                            MyApplication.expiresTime = tokenBean.getData().getExpires_time();
                            // Values go both to MyApplication statics for this process and to
                            // SPUtils under the keys tokenType, expiresTime, token and phone.
                            SPUtils.putValue(activity, "tokenType", MyApplication.tokenType);
                            SPUtils.putValue(activity, "expiresTime", MyApplication.expiresTime);
                            SPUtils.putValue(activity, "token", MyApplication.token);
                            SPUtils.putValue(activity, "phone", phoneStr);
                            // Starting HomeActivity and then finishing the host keeps back
                            // navigation from returning to login; this runs directly on the
                            // callback thread, not through runOnUiThread.
                            activity.startActivity(new Intent(activity, HomeActivity.class));
                            activity.finish();

                        }
                    }

                }
            }
        });
    }

    /**
     * Asks the server to send a login code to phone, with the same dialog and threading pattern as
     * login.
     */
    private void getCode(String phone) {
        LoadingManager.showProgressDialog(getContext());
        String url = Url.BaseUrl + "api/auth/login/request_code_login";

        RequestBody body = new FormBody.Builder()
                .add("phone", phone)
                .build();
        // On a fresh builder removeHeader has nothing to drop; addHeader then sets the single
        // User-Agent value.
        Request request = new Request.Builder()
                .url(url)
                .removeHeader("User-Agent")
                .addHeader("User-Agent", "Zuyu_Android")
                .post(body)
                .build();
        OkHttpClient mOkHttpClient = new OkHttpClient();
        Call call = mOkHttpClient.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e("----------->", "onFailure: " + e.getMessage());
                LoadingManager.dismissProgressDialog();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                LoadingManager.dismissProgressDialog();
                String json = response.body().string();
                Log.e("----------->", json);
                // Null once the user has left the screen; the answer is then dropped.
                FragmentActivity activity = getActivity();
                if (activity == null) {
                    return;
                }
                CodeBean codeBean = GsonUtils.GsonToBean(json, CodeBean.class);
                // Only a non-null bean with status 0 gives feedback, showing the server's msg; any
                // other status, or a null bean, gets no response on screen.
                if (codeBean != null && codeBean.getStatus() == 0) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(activity, codeBean.getMsg(), Toast.LENGTH_SHORT).show();
                        }
                    });
                }

            }
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // A countdown still running would keep ticking on the destroyed view.
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
    }

    //倒计时
    private void countDownTime(TextView txt, int time) {
        // The timer ticks every 1000 ms and each tick disables txt and shows the whole seconds
        // left. For example, 59400 ms left gives 59400 / 1000 = 59, shown as 59秒.
        countDownTimer = new CountDownTimer(time, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                txt.setClickable(false);
                txt.setText(millisUntilFinished / 1000 + "秒");
            }

            @Override
            public void onFinish() {
                // When the countdown finishes, the label shows the retry text and becomes
                // clickable again, and the field is cleared so onDestroyView finds nothing to
                // cancel.
                txt.setText("重新获取");
                txt.setClickable(true);
                countDownTimer.cancel();
                countDownTimer = null;
            }
        }.start();
    }
}
