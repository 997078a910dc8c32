/*
 * Drives the login screen that uses a phone number and a password, and links to password recovery.
 * Tapping next checks the phone and requires a non-empty password, stores both in fields, and then
 * calls login. login posts them with a channel code and handles the JSON reply on OkHttp's
 * callback thread. On success it writes the token fields to MyApplication statics and SPUtils,
 * opens HomeActivity and finishes the host activity. A non-zero status, or any exception while the
 * reply is handled, shows a toast instead.
 */
package com.sm.yangyangyp.fragment;

import android.content.Intent;
import android.os.Bundle;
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
import com.sm.yangyangyp.activity.FindPwdActivity;
import com.sm.yangyangyp.activity.HomeActivity;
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

public class PwsLoginFragment extends Fragment implements View.OnClickListener {
    /**
     * Toggle state of the circle image, flipped on each tap; true shows circle2.
     */
    private boolean isSelect = true;
    private ImageView circle;
    private EditText phoneEt, pwdEt;
    /**
     * These are set by onClick and read by login, so login must run only after onClick has filled
     * both.
     */
    private String phoneStr, pwdStr;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_pws, container, false);
         phoneEt=view.findViewById(R.id.phone);
         pwdEt=view.findViewById(R.id.password);
        Button btn= view.findViewById(R.id.btn_next);
        // Next and forget share onClick, which branches on view id.
        btn.setOnClickListener(this);
        TextView forget=view.findViewById(R.id.forget);
        forget.setOnClickListener(this);
        circle=view.findViewById(R.id.circle);
        circle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isSelect=!isSelect;
                if (isSelect){
                    circle.setImageResource(R.mipmap.circle2);
                }else {
                    circle.setImageResource(R.mipmap.circle1);
                }
            }
        });



        return view;
    }

    @Override
    public void onClick(View v) {
        if (v.getId()==R.id.btn_next){
            // Spaces are stripped from the phone only; the password is sent exactly as typed,
            // spaces included.
            phoneStr=phoneEt.getText().toString().replaceAll(" ","");
            if (!MyUtils.isMobile(phoneStr)) {
                Toast.makeText(getContext(), "请输入正确的手机号", Toast.LENGTH_SHORT).show();
                return;
            }
            pwdStr=pwdEt.getText().toString();
            if (StringUtils.isNotEmpty(pwdStr)){
                login();
            }else {
                Toast.makeText(getContext(), "密码不能为空", Toast.LENGTH_SHORT).show();
            }
        }else if (v.getId()==R.id.forget){
            // The forget link skips all validation and only opens the recovery screen.
            startActivity(new Intent(getContext(), FindPwdActivity.class));
        }
    }
    /**
     * Posts the credentials; the progress dialog shown here is dismissed on both failure and
     * response.
     */
    private void login(){
        LoadingManager.showProgressDialog(getContext());
        String url = Url.BaseUrl + "api/auth/login/loginbypwd";

        // channels_code falls back to channelsCode2 whenever channelsCode is empty.
        RequestBody body= new FormBody.Builder()
                .add("phone", phoneStr)
                .add("password",pwdStr)
                .add("channels_code",StringUtils.isEmpty(MyApplication.channelsCode)? MyApplication.channelsCode2:MyApplication.channelsCode)
                .build();
        // The lowercase header name matches User-Agent because HTTP header names are
        // case-insensitive; removeHeader on a fresh builder drops nothing.
        Request request = new Request.Builder()
                .url(url)
                .removeHeader("User-Agent")
                .addHeader("user-agent","Zuyu_Android")
                .post(body)
                .build();
        OkHttpClient mOkHttpClient = new OkHttpClient();
        Call call = mOkHttpClient.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A network failure is only logged, and the user gets no message.
                Log.e("----------->", "onFailure: "+e.getMessage() );
                LoadingManager.dismissProgressDialog();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                LoadingManager.dismissProgressDialog();
                // The body is read before the activity check, so it is consumed even if the reply
                // is dropped.
                String json=response.body().string();
                // Null once the user has left the screen; the answer is then dropped.
                FragmentActivity activity = getActivity();
                if (activity == null) {
                    return;
                }
                // Any exception from parsing or from the success path lands in the catch and
                // becomes a generic failure toast.
                try{
                    TokenBean tokenBean = GsonUtils.GsonToBean(json, TokenBean.class);
                    if (tokenBean != null) {
                        if (tokenBean.getStatus() != 0) {//status不为0，提示错误信息
                            // A non-zero status shows the server's msg, posted to the UI thread
                            // because this callback runs off it.
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(activity, tokenBean.getMsg(), Toast.LENGTH_SHORT).show();
                                }
                            });

                        } else {//登录成功
                            // Status 0 with null data does nothing, so the user stays on this
                            // screen with no feedback.
                            if (tokenBean.getData()!=null){
                                MyApplication.token = tokenBean.getData().getNew_token();
                                MyApplication.phone = phoneStr;
                                MyApplication.tokenType = tokenBean.getData().getToken_type();
                                MyApplication.expiresTime = tokenBean.getData().getExpires_time();
                                // Persisted under tokenType, expiresTime, token and phone, in
                                // addition to the MyApplication statics for the running process.
                                SPUtils.putValue(activity, "tokenType", MyApplication.tokenType);
                                SPUtils.putValue(activity, "expiresTime", MyApplication.expiresTime);
                                SPUtils.putValue(activity, "token", MyApplication.token);
                                SPUtils.putValue(activity, "phone", phoneStr);
                                // Finishing the host after starting HomeActivity keeps back
                                // navigation from returning to login.
                                activity.startActivity(new Intent(activity, HomeActivity.class));
                                activity.finish();
                            }

                        }

                    }
                }catch (Exception e){
                    e.printStackTrace();
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(activity, "登录失败，请稍后再试", Toast.LENGTH_SHORT).show();
                        }
                    });
                }

            }
        });
    }
}
