/*
 * Singleton command service that routes incoming commands by mode: modes 0 to 999 go to a
 * pluggable UpgradeBase handler, and mode 1000 settles the device type and, for type 12, installs
 * an XOR frame codec and starts the CAN link. State queries and callback registrations with types
 * below 100 also go to that handler. Until setHandler supplies a handler, those calls do nothing
 * and queries return null.
 */
package app.upgrade;

import app.canbus.CanbusManager;
import app.canbus2.ProtocolState;
import app.canbus2.XorFrameCodec;
import app.core.AppContext;
import app.ipc.ModuleData;
import app.ipc.Request;
import app.overlay.Logger;
import app.util.AppLauncher;
import app.util.PrefsWorker;
import base.CommandService;
import mode.BoardController;
import mode.ModeState;
import protocol.SerialDeviceSetup;
import util.log.LogType;

public class CanUpService extends CommandService
{
	public UpgradeBase handler3;
	public static CanUpService instance;

	/**
	 * Names and enables the callback manager before the session is started under the same name.
	 */
	public CanUpService()
	{
		super();

		this.callbackManager.setName("CanUp-TRAN");
		this.callbackManager.enabled = true;
		this.startSession("CanUp-TRAN");
	}

	/**
	 * Synchronized, so concurrent first calls cannot build two services and start two sessions.
	 */
	public static synchronized CanUpService getInstance()
	{
		if(instance == null)
		{
			instance = new CanUpService();
		}
		return instance;
	}
	
	@Override
	public ModuleData queryState(int stateType, int[] stateIds, float[] args, String[] params)
	{
		if(handler3 != null) return  handler3.getModuleData(stateType, stateIds, args, params);
		return null;
	}
	
	@Override
	public void handleCommand(int mode, int[] values, float[] args, String[] params)
	{
		// Any exception from the handler is swallowed, so a failing handler cannot break command
		// dispatch.
		if(mode >= 0 && mode < 1000)
		{
			try
			{
				//接收命令
				this.forwardCommand(mode, values, args, params);
			}
			catch(Exception e)
			{
				//处理器的异常被忽略
			}
		}
		else if(mode == 1000)
		{
			int type = ScreenManager.getDeviceType();
			// A type of 0 is replaced by 12, so an unset type still gets the codec setup below.
			if(type == 0)
			{
				type = 12;
			}

			if(type == 12)
			{
				XorFrameCodec codec = new XorFrameCodec();
				// The codec is published and enabled before any device is started with it.
				ProtocolState.codec = codec;
				ProtocolState.enabled = true;

				final Logger state = AppContext.getLogger();
				state.logTo(LogType.CANBUS,"DataAnalysis.sCanbus = " + ProtocolState.codec);

				// With the CAN manager enabled, the current board mode starts the device with the
				// codec at 38400 baud, and nothing starts if there is no current mode; otherwise
				// an MCU message is sent instead.
				if(CanbusManager.getInstance().isEnabled()){
					BoardController current = ModeState.currentMode;
					if(current != null)
						current.startCanbusDevice(codec, 38400);
				}else{
					AppContext.getLogger().logTo(LogType.CANBUS,"ToolkitDev.writeMcu canbusBand 1111 = " + 38400);
					SerialDeviceSetup.sendMcuData(103, 0, 150,0);
				}
			}

			// The resolved type is stored back, so a 0 read above is saved as 12.
			ScreenManager.setDeviceType(type);
			if(type == 0)
			{
				this.callbackManager.notifyCallbacks(101, 0);
			}
			else
			{
				AppLauncher.launch();
			}
		}
	}
	
	public final void forwardCommand(int mode, int[] values, float[] args, String[] params)
	{
		if(handler3 != null) handler3.onCommand(mode, values, args, params);
	}

	public UpgradeBase getHandler(){
		return handler3;
	}

	public void setHandler(UpgradeBase handler3){
		this.handler3 = handler3;
	}

	@Override
	public void registerCallback(Request request, int callbackType)
	{
		if(request == null) return;

		this.callbackManager.putCallback(request,callbackType);
	}

	@Override
	public void registerCallbackWithMask(Request request, int callbackType, int callbackMask)
	{
		if(request == null) return;
		
		this.callbackManager.addCallback(request,callbackType);
		
		// A mask of 0 only registers the request; otherwise types below 100 go to the handler,
		// type 100 is sent CanState.state at once, and types above 100 get nothing more.
		if(callbackMask == 0) return;
		
		if(callbackType < 100)
		{
			if(handler3 != null) handler3.onCallbackRegistered(request,callbackType,callbackMask);
		}
		else if(callbackType== 100)
		{
			this.callbackManager.sendValue(request,callbackType,CanState.state);
		}
	}
	
	/**
	 * Notifications and session readiness need no work here.
	 */
	@Override
	public void onNotify(int mode, int[] values, float[] args, String[] params)
	{
	}

	@Override
	public void onSessionReady(PrefsWorker worker)
	{
	}
}
