/*
 * Shows the app version on an about screen with two buttons: one starts an update check through
 * AppUpdater, the other opens an email draft filled with device and card details. The fragment
 * itself is the click listener for both buttons and picks the action by view id. onCreate must run
 * before any click, because the feedback path reads the application object that onCreate stores.
 */
package com.pelriro.telrerel.ct.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import app.telrerel.util.AppUpdater;
import app.telrerel.util.AppUtils;

import com.pelriro.telrerel.ct.R;
import com.pelriro.telrerel.ct.TelrerelApplication;

public class AboutFragment extends Fragment implements OnClickListener {
	/**
	 * Set in onCreate; sendFeedback reads it without its own null check, so it must already be
	 * assigned when a click arrives.
	 */
	private TelrerelApplication app;
	private TextView versionView;
	private Button updateButton;
	private Button feedbackButton;


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
        //初始化视图
        View rootView = inflater.inflate(R.layout.fragment_abount, container, false);
        versionView = ((TextView)rootView.findViewById(R.id.tv_version));
        updateButton = ((Button)rootView.findViewById(R.id.btn_update));
        feedbackButton = ((Button)rootView.findViewById(R.id.btn_feedback));

        //显示版本号
        versionView.setText("版本：" + AppUtils.getVersionName(getActivity()));
        
        //添加按钮监听
        updateButton.setOnClickListener(this);
        feedbackButton.setOnClickListener(this);
        
		return rootView;
	}

    @Override
    public void onClick(View view) {
    	switch (view.getId()) {
    	case R.id.btn_update:
    		checkUpdate();
    		break;
    	case R.id.btn_feedback:
    		sendFeedback();
    		break;
    	}
    }
    
    private void checkUpdate(){
    	AppUpdater updater = new AppUpdater(getActivity());	  
		updater.checkUpdate();
    }

    private void sendFeedback(){
    	String deviceInfo = AppUtils.buildDeviceInfo();
		StringBuffer deviceInfoBuffer = new StringBuffer("");
		// Card details are appended only when card info is cached and reports a card. With no
		// card the buffer stays empty and the body ends with the device info alone; with a card it
		// gains ",printNo:<p>,cardNo:<c>".
		if(null != app.getCardInfo() && app.getCardInfo().isValid()){
			deviceInfoBuffer.append(",printNo:").append(app.getCardInfo().getPrintNo()).append(",cardNo:").append(app.getCardInfo().getCardNo());
		}
		StringBuilder content = new StringBuilder();
		content.append("在这里写上您的建议与反馈！\n\n\n ")
		.append("下面是系统信息，不要删除：\n-------------------------------\n")
		.append(deviceInfo)
		.append(deviceInfoBuffer.toString());
				
		String subject = "手机武汉通移动版客户端反馈与建议";
		Uri uri = Uri.parse("mailto:feedback@mail.example");
		// ACTION_SENDTO with a mailto URI limits the handlers to apps that accept that scheme; the
		// body and subject travel as extras.
		Intent it = new Intent(Intent.ACTION_SENDTO, uri);
		it.putExtra(Intent.EXTRA_TEXT, content.toString());
		it.putExtra(Intent.EXTRA_SUBJECT, subject);
		startActivity(it);
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        app = (TelrerelApplication)getActivity().getApplication();
    }

}
