/*
 * Client-side Android handler that turns daemon replies and reports into IWfP2pGroup callbacks.
 * handleMessage logs each message and runs abstractHandleMessage on the activity's UI thread, so
 * every callback, and any IllegalStateException from the mode check, happens there rather than on
 * the caller's thread. WfP2p client types are refused outside WF_P2P mode. Types this chain does
 * not name, such as RPT_NETWORK_STATUS or RPT_TOAST_MSG, go to the superclass.
 */
package com.jalvirel.message.internal.android;

import android.app.Activity;
import android.net.wifi.ScanResult;

import com.cappuccino.log.Log;
import com.jalvirel.base.IDaemonClient;
import com.jalvirel.base.IInterface;
import com.jalvirel.base.IWfP2pGroup;
import com.jalvirel.message.internal.DaemonClientInternalMsgHandler;
import com.jalvirel.message.internal.InternalMsg;
import com.jalvirel.network.NetworkMode;
import com.jalvirel.network.wf_p2p.group.scheme.Device;
import com.jalvirel.network.wf_p2p.group.scheme.Member;

import java.util.ArrayList;
import java.util.List;

public class DaemonClientAndroidMsgHandler extends DaemonClientInternalMsgHandler
{
	private Activity activity;
	private IWfP2pGroup wfP2pGroup;
	
	public DaemonClientAndroidMsgHandler(IDaemonClient daemonClient, 
			IInterface daemonInterface, NetworkMode networkMode,
			Activity activity, IWfP2pGroup wfP2pGroup)
	{
		super(daemonClient, daemonInterface, networkMode,
				new DaemonClientAndroidHandler(daemonClient, activity));
		this.activity = activity;
		this.wfP2pGroup = wfP2pGroup;
	}
	@Override
	public void handleMessage(final InternalMsg msg)
	{
		Log.v(msg);
		// runOnUiThread runs the task at once when already on the UI thread and otherwise posts
		// it, so handleMessage may return before the message is handled.
		activity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				abstractHandleMessage(msg);
			}
		});
	}
	@Override
	public void abstractHandleMessage(InternalMsg msg)
	{
		// wifi 모드일때는 wifi p2p 프로토콜의 메시지 타입을 처리 못하게 한다.
		if( networkMode != NetworkMode.WF_P2P &&
				msg.type instanceof WfP2pDaemonClientMsgType)
			throw new IllegalStateException(msg.toString());
		if( msg.type == WfP2pDaemonClientMsgType.ACK_CREATE_GROUP )
		{
			wfP2pGroup.onCreateGroup();
		}
		else if( msg.type == WfP2pDaemonClientMsgType.ACK_DISCOVERY_GROUP )
		{
			// The cast is unchecked: a list holding other element types passes here and fails only
			// when a callback reads an element.
			@SuppressWarnings("unchecked")
			ArrayList<Device> devices = (ArrayList<Device>) msg.get(0);
			wfP2pGroup.onDiscoveryGroup(devices);
		}
		else if( msg.type == WfP2pDaemonClientMsgType.ACK_ENTER_GROUP )
		{
			wfP2pGroup.onEnterGroup();
		}
		else if( msg.type == WfP2pDaemonClientMsgType.ACK_EXIT_GROUP )
		{
			wfP2pGroup.onExitGroup();
		}
		else if( msg.type== WfP2pDaemonClientMsgType.ACK_GROUP_MEMBER_GRANT )
		{
			wfP2pGroup.onGrantMember();
		}
		else if( msg.type == WfP2pDaemonClientMsgType.RPT_MEMBER_LIST_UPDATE )
		{
			@SuppressWarnings("unchecked")
			ArrayList<Member> members = (ArrayList<Member>) msg.get(0);
			wfP2pGroup.onMemberGroupUpated(members);
		}
		else if( msg.type == WfP2pDaemonClientMsgType.RPT_WIFIP2P_LIST)
		{
			@SuppressWarnings("unchecked")
			List<ScanResult> apList =(List<ScanResult>) msg.get(0);
			wfP2pGroup.onDiscoveryApList(apList);
		}
		else if( msg.type == WfP2pDaemonClientMsgType.RPT_WIFIP2P_HOTSPOT_CONNECTED)
		{
			// Argument 0 must be a Boolean; a null value throws NullPointerException on unboxing.
			boolean connectStatus = (boolean) msg.get(0);
			wfP2pGroup.onWifiHotSpotConnected(connectStatus);
		}
		else
			super.abstractHandleMessage(msg);
	}
	
}
