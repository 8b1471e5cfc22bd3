/*
 * Runs one worker thread that owns a non-blocking socket channel with separate read and write
 * selectors, sending queued MsgBody commands and reading server replies until it is stopped. The
 * public entry points (open, post, pullGroupMembers, the foreground and background notices,
 * logout) mostly push bodies onto the shared queue and start the thread. Each loop pass reconnects
 * if asked, waits out a pending login reply, queues a heartbeat, then writes and reads. Login
 * progress lives in flags shared across threads, and before login only login and logout commands
 * are written. Verification runs on a separate AccVerifyNetwork thread that can hand its channel
 * over through injectChannel and completeVerifing.
 */
package dorlavo.solomo.qinmi.network;

import dorlavo.im.Donsonim.Cmd;
import dorlavo.solomo.qinmi.account.IAccount;
import dorlavo.solomo.qinmi.utils.Helper;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.nio.channels.UnresolvedAddressException;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * 用于处理发送和接收数据到服务器 
 */
final class WorkspaceNetwork extends SimpleNioNetwork
	implements Socketable, Runnable
{
	
	/**
	 * 用于线程wait唤醒同步
	 */
	private Object mObject = new Object();

	/**
	 * Read selector used by recvData and loginWaiting; like the write selector, it survives an
	 * abnormal thread exit and is closed only on a normal stop.
	 */
	private Selector mReadSelector;
	private Selector mWriteSelector;
	
	/**
	 * Null means run must open a new channel; injectChannel can supply one first, and the finally
	 * block of run closes it and sets it back to null.
	 */
	private SocketChannel mSocketChannel;
	
	/**
	 * 处理发送的消息队列
	 */
	private LinkedList<MsgBody> mMsgBodyQueue = new LinkedList<MsgBody>();
	
	/**
	 * 登录次数
	 */
	private int mLoginCount = 0;
	
	/**
	 * 记录circleconnect次数
	 */
	private int mReconnectCount = 0;
	
	/**
	 * Verification thread handle, cleared by completeVerifing and replaced by
	 * checkAndBootVerifyThread when null or invalid.
	 */
	private AccVerifyNetwork mVerifyNetwork;
	
	/**
	 * 心跳包发送时间戳
	 */
	private long mHerartTime = System.currentTimeMillis();
	
	/**
	 * 是否工作线程运作
	 */
	private boolean mIsRunning = false;
	/**
	 * 是否已经完成登录
	 */
	private boolean mIsLogined = false;
	
	/**
	 * True from the moment dispatchWrite writes a login until a login response, a timeout in
	 * loginWaiting, a logout or a reset; while true, loginWaiting holds the loop before any
	 * further sending.
	 */
	private boolean mIsLogining = false;
	/**
	 * 是否已经请求重新连接
	 */
	private boolean mIsRequestReconnect = false;
	/**
	 * 网络是否断开
	 */
	private boolean mIsNetworkDisconnected = false;
	
	/**
	 * Time of the last login write, which loginWaiting measures its timeout against.
	 */
	private long mLoginingTime;

	
	WorkspaceNetwork(SocketCallback nb)
	{
		super(nb);
	}

	@Override
	boolean isWorkspace()
	{
		return true;
	}

	/**
	 * Worker loop: set up the selectors and channel, then repeat reconnect, login wait, heartbeat,
	 * send and receive until mIsRunning is cleared or an exception ends it.
	 */
	public void run()
	{
		mLog.e("WorkspaceNetwork run");
		try
		{
			// Selectors are reused if still open, because an exception exit leaves them open for
			// the next run.
			if ((this.mReadSelector == null) || (!this.mReadSelector.isOpen())) 
				this.mReadSelector = Selector.open();
	    	
			if ((this.mWriteSelector == null) || (!this.mWriteSelector.isOpen())) 
				this.mWriteSelector = Selector.open();

			// A channel injected by the verify thread is kept; otherwise a fresh one is connected.
			if (this.mSocketChannel == null)
				this.mSocketChannel = initChannel(this.mReadSelector, this.mWriteSelector);

			while (this.mIsRunning) {
				if (this.mIsRequestReconnect)
				{
					this.mLog.d("run 网络中断，需要进行重连");
					// Blocks while the network is down and retries connecting, so this call may
					// wait indefinitely or throw after repeated failures.
					this.mSocketChannel = performReconnect(this.mReadSelector, this.mWriteSelector);
					this.mIsRequestReconnect = false;
				}

				loginWaiting(this.mReadSelector);
		          
				sendHeartBeat();
		    
				// The second recvData runs only if the pass did not both send and receive and no
				// reconnect was requested; the thread sleeps only when that extra read also finds
				// nothing, and an idle sleep resets the reconnect counter.
				if (!((sendData(this.mWriteSelector)) && (recvData(this.mReadSelector))) && 
						!(this.mIsRequestReconnect) && !(recvData(this.mReadSelector)))
				{
					this.mReconnectCount = 0;
					// Polls every 500 ms in the foreground and every 1000 ms in the background.
					Thread.sleep(this.mCallback.isRunOnForground()?500L:1000L);
				}
			}
		}
		catch (SocketException e) {
			mLog.d("WorkspaceNetwork run SocketException " + e.toString());
			String strUpdate = "WorkspaceNetwork run 连接异常 SocketException " + e.toString() + " " + Helper.getCurTime() + "\n";
			Helper.SaveLocationUpdateRecord(strUpdate);
			e.printStackTrace();
		}
		catch (ChannelClosedException e) {
			mLog.d("run ChannelClosedException " + e.toString());
			StringWriter stackTrace = new StringWriter();  
			e.printStackTrace(new PrintWriter(stackTrace));
			String strUpdate = "WorkspaceNetwork run ChannelClosedException " + e.toString() + " " + Helper.getCurTime() + "\n";
			Helper.SaveLocationUpdateRecord(strUpdate);
		}
		catch (IOException e)
		{
			mLog.d("run IOException " + e.toString());
			e.printStackTrace();
			String strUpdate = "WorkspaceNetwork run IOException " + e.toString() + " " + Helper.getCurTime() + "\n";
			Helper.SaveLocationUpdateRecord(strUpdate);
		}
		catch (InterruptedException e)
		{
			mLog.d("run InterruptedException " + e.toString());
			e.printStackTrace();
			String strUpdate = "WorkspaceNetwork run InterruptedException " + e.toString() + " " + Helper.getCurTime() + "\n";
			Helper.SaveLocationUpdateRecord(strUpdate);
			// Clears the interrupt status so the wait in the finally block is not cut short at
			// once.
			Thread.interrupted();
		}
		catch (UnresolvedAddressException e)
		{
			mLog.d("run UnresolvedAddressException " + e.toString());
			e.printStackTrace();
			String strUpdate = "WorkspaceNetwork run UnresolvedAddressException " + Helper.getCurTime() + "\n";
			Helper.SaveLocationUpdateRecord(strUpdate);
		}
		finally
		{
			// 仍处于运行状态说明是异常退出
			boolean isexception = this.mIsRunning;
			mLog.d("run isexception: " + isexception);
			this.mIsRunning = false;
			this.mIsLogined = false;
			resetFlag();
			// Pending commands are discarded on every exit; a later login is queued again by open
			// or reLogin.
			synchronized (this.mMsgBodyQueue)
			{
				this.mMsgBodyQueue.clear();
			}
	        
			closeChannel(this.mSocketChannel);
			this.mSocketChannel = null;

			// Exception path: keep the selectors, wait for connectivity, then let the callback
			// decide how to reconnect.
			if (isexception) {
				if (!Helper.isNetworkConnected(this.mCallback.getContext())) {
					this.mIsNetworkDisconnected = true;
				}

				// The flag check and wait share the lock with onNetworkConnected's notify, so the
				// wake-up cannot fall between them.
				synchronized (this.mObject)
				{
					if (this.mIsNetworkDisconnected) {
						this.mLog.d("run isexception mIsNetworkDisconnected");
						try {
							this.mObject.wait();
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}

				// The count grows by one for each abnormal exit in a row and only returns to zero
				// after an idle loop pass.
				this.mCallback.onWorkspaceReconnectByException(this.mReconnectCount);
				this.mReconnectCount += 1;
			}
			else {
				// Normal stop through close or onAccountLogouted, so the selectors are released as
				// well.
				closeSelector();
			}
		}
	}
	
	/**
	 * Does nothing while offline; otherwise starts the thread when it is stopped.
	 */
	@Override
	public void checkConnecteState() 
	{
		mLog.v("checkConnecteState");
        if (mIsNetworkDisconnected) { // 无网
        	
        	return;
        }
        
    	if (mIsRunning)
		{
			// When running but neither logged in nor logging in, the running workspace thread
			// is asked to reconnect and log in again.
			if (!mIsLogined && !mIsLogining) // 未登录完成则尝试重新登录
			{
				reLogin();
			}
		}
		else
		{
			bootWorkspaceThread();
		}
	}

	/**
	 * The queue is emptied so that only the logout is sent; onLogout clears the login flags, but
	 * isWritable still lets CMD_Logout through.
	 */
	@Override
	public void performLogout(String uid)
	{
		mLog.v("performLogout");
		synchronized (mMsgBodyQueue)
		{
			mMsgBodyQueue.clear();
			mMsgBodyQueue.add(new MsgBody(Cmd.CMD_Logout, uid) );
		}
		onLogout();
		mCallback.onPerformLogout();
	}
	
	/**
	 * Takes over the verify thread's channel and selectors (note the write selector comes before
	 * the read selector); because the channel is non-null, run skips initChannel.
	 */
	void injectChannel(SocketChannel sc, Selector ws, Selector rs)
    {
		mLog.e("injectChannel");
        mSocketChannel = sc;
        mReadSelector = rs;
        mWriteSelector = ws;
        bootWorkspaceThread();
    }
    
    /**
     * After registration a login is put at the head of the queue; otherwise the account counts as
     * logged in at once and user info plus notifications are requested.
     */
    void completeVerifing(boolean fromregister)
    {
    	mLog.v("completeVerifing");
    	mVerifyNetwork = null;
    	mIsRunning = true; // the verify thread hands its channel to the workspace thread next, so open() starts none
    	if (fromregister) // 注册后登陆，不再验证是否有重复登陆
    	{
    		mLog.e("completeVerifing 注册后登陆");
    		addFirstAtQueue(new MsgBody(Cmd.CMD_Login, getAccount().getHost(), getAccount().getAccountType()) );
    	}
    	else
    	{
    		mLog.e("completeVerifing 登陆后获取个人信息和拉取离线信息");
    		mIsLogined = true;
    		mIsLogining = false;
    		long lUid = getAccount().getUid();
    		synchronized (mMsgBodyQueue)
    		{
    			mMsgBodyQueue.add(new MsgBody(Cmd.CMD_GetUserInfo, String.valueOf(lUid), 0));
				mMsgBodyQueue.add(new MsgBody(Cmd.CMD_ReqNotification, String.valueOf(lUid)));
			}
    	}
	}
	
	private void closeSelector()
	{
		if (mReadSelector != null)
		{
			try {
				mReadSelector.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		if (mWriteSelector != null)
		{
			try {
				mWriteSelector.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Repeated verify calls share one verification thread while it is still valid.
	 */
	private void checkAndBootVerifyThread()
	{
		mLog.e("checkAndBootVerifyThread");
		
		if (mVerifyNetwork == null || mVerifyNetwork.isInvalid())
		{
			mVerifyNetwork = new AccVerifyNetwork(this);
			bootThread(mVerifyNetwork);
		}
	}
	
	private void bootWorkspaceThread()
	{
		mLog.e("bootWorkspaceThread");
		mIsRunning = true;
		bootThread(this);
	}
	
	private void bootThread(Runnable r)
	{
		Thread t = new Thread(r);
		t.setPriority(Thread.NORM_PRIORITY);
		t.start();
	}
	
	/**
	 * Ignored while the thread runs; reports unavailability when offline; with a usable account it
	 * puts a login first and starts the thread; with no usable account it does nothing.
	 */
	@Override
	public void open(IAccount act)
	{
		if (mIsRunning) {}
    	else if (mIsNetworkDisconnected)
    	{
			mCallback.whenNetworkUnavailable();
    	}
    	else if (act.isAvailableAccount())
    	{
    		mLog.e("open account CMD_Login");
    		addFirstAtQueue(new MsgBody(Cmd.CMD_Login, act.getHost(), getAccount().getAccountType()) );
    		bootWorkspaceThread();
    	}
	}
	
	/**
	 * Wakes one thread waiting on mObject, whether in run's finally block, performReconnect or
	 * recvData.
	 */
	@Override
	public void onNetworkConnected()
	{
		mLog.e("onNetworkConnected");
		mIsNetworkDisconnected = false;
		synchronized (mObject)
		{
			mObject.notify();
		}
	}
	
	@Override
	public void onNetworkDisconnected()
	{
		mLog.e("onNetworkDisconnected");
		mIsNetworkDisconnected = true;
	}
	
	/**
	 * Tells the server the app is in the background with flag 0, or stops the thread when no
	 * usable account exists.
	 */
	@Override
	public void onRunOnBackgroud(IAccount act)
	{
		if (act.isAvailableAccount())
		{
			synchronized (mMsgBodyQueue)
			{
				mMsgBodyQueue.add(new MsgBody(Cmd.CMD_IsBack, String.valueOf(act.getUid()), 0));
			}
		}
		else
		{
			this.close();
		}
	}

	/**
	 * Same command as going to the background, with flag 1.
	 */
	@Override
	public void onRunOnForgroud(IAccount act)
	{
		if (act.isAvailableAccount()) // 有账号就进行告知后台
		{
			synchronized (mMsgBodyQueue)
			{
				mMsgBodyQueue.add(new MsgBody(Cmd.CMD_IsBack, String.valueOf(act.getUid()), 1));
			}
		}
	}
	
	@Override
	public void pullGroupMembers(IAccount act)
	{
		if (act.isAvailableAccount()) // 有账号就进行
		{
			mLog.v("pullGroupMembers");
			synchronized (mMsgBodyQueue)
			{
				// When logged in, the request goes to the head so it is sent next; otherwise it
				// waits at the tail behind the login.
				if (isAccountLogined())
				{
					mMsgBodyQueue.addFirst(new MsgBody(Cmd.CMD_GetGroupMember,
							String.valueOf(act.getUid())));
					Helper.saveGroupMembers(Helper.getCurTime() + "WorkspaceNetwork.java   Account is ok, GetGroupMember");
				}
				else
				{
					mMsgBodyQueue.add(new MsgBody(Cmd.CMD_GetGroupMember, String.valueOf(act.getUid())));
					Helper.saveGroupMembers(Helper.getCurTime() + "WorkspaceNetwork.java   Account is Logined, GetGroupMember failed");
				}
			}
		}
		else
		{
			Helper.saveGroupMembers(Helper.getCurTime() + "WorkspaceNetwork.java   Account is not AvailableAccount");
		}
	}
	
	/**
	 * Only clears the flag, so the loop ends at its next check and the finally block then treats
	 * the exit as normal.
	 */
	@Override
	public void close()
	{
		mIsRunning = false;
	}
	
	/**
	 * Starts or reuses the verification thread and hands it the body, unless the network is down.
	 */
	@Override
	public void verify(MsgBody body)
	{
		if (mIsNetworkDisconnected)
		{
			mCallback.whenNetworkUnavailable();
		}
		else
		{
			checkAndBootVerifyThread();
			mVerifyNetwork.dispatchVerification(body);
		}
	}
	
	/**
	 * Starts the thread if needed, then appends the body, so it is sent after any queued login.
	 */
	@Override
	public void post(MsgBody body) // 等待中的消息肯定是非验证信息
	{
		open(mCallback.getAccount());
		
		synchronized (mMsgBodyQueue)
		{
			mMsgBodyQueue.add(body);
		}
	}
	
	
	void addFirstAtQueue(MsgBody body)
	{
		synchronized (mMsgBodyQueue)
		{
			mMsgBodyQueue.addFirst(body);
		}
	}
	
	
	/**
	 * Queues a heartbeat when logged in and more than 90000 ms (90 s) have passed since the last
	 * write; dispatchWrite resets the timer, so a write at t delays the heartbeat to just after
	 * t+90000.
	 */
	private boolean sendHeartBeat()
	{
		boolean isheartbeat = false;
		long now = System.currentTimeMillis();
		if (isAccountLogined() && (now - mHerartTime > 90000L)) {
			isheartbeat = true;
			mHerartTime = now;
			synchronized (mMsgBodyQueue)
			{
				mMsgBodyQueue.add(new MsgBody(Cmd.CMD_HeartBeat));
			}
		}
		
		return isheartbeat;
	}
	
	/**
	 * Loops until a channel connects: while offline it waits on mObject; connection failures 1 to
	 * 11 each sleep one second, and the 12th rethrows so run ends.
	 */
	private SocketChannel performReconnect(Selector readsel, Selector writesel) throws IOException, InterruptedException, UnresolvedAddressException
	{
		String strUpdate = "WorkspaceNetwork performReconnect  " + Helper.getCurTime() + "\n";//更新位置信息的文件
		Helper.SaveLocationUpdateRecord(strUpdate);
		mLog.e(strUpdate);
		
		int count = 0;
		SocketChannel mSocketChannel = null;
		while (mSocketChannel == null)
		{
			if (mIsNetworkDisconnected)
			{
				mCallback.whenNetworkUnavailable();
				synchronized (mObject)
				{
					if (mIsNetworkDisconnected)
						mObject.wait();
				}
				continue;
			}
			
			try
			{
				mSocketChannel = initChannel(readsel, writesel);
				mIsRequestReconnect = false;
			}
			catch (IOException e)
			{
				count++;
				if (count <= 11)
				{
					e.printStackTrace();
					Thread.sleep(1000L);
				}
				else
				{
					throw e;
				}
			}
		}
		return mSocketChannel;
	}
	
	/**
	 * 当为登录相关消息，计算时间并处理消息等待
	 */
	private void loginWaiting(Selector selector) throws IOException, InterruptedException
	{
		// The timeout is LOGIN_SLEEP_TIME in the foreground and twice that in the background; when
		// it expires, reLogin asks for a reconnect and re-queues a login, and in the background
		// there is an extra LOGIN_SLEEP_TIME pause.
		while (mIsLogining) // 未获取到登录数据包情况，用于等待登录结果接收
		{
			mLog.e("loginWaiting logining");
			recvData(selector);
			if (mIsLogined)
			{
				break; // 对于获得登录结果的情况，直接跳过循环
			}
			
			long logintimeout;
			if (mCallback.isRunOnForground())
			{
				logintimeout = LOGIN_SLEEP_TIME;
			} 
			else
			{
				logintimeout = LOGIN_SLEEP_TIME * 2;
			}
			
			// 如果了解超时，重新登录，后台需要相应减少等待时间
			if (System.currentTimeMillis() - mLoginingTime > logintimeout)
			{
				mIsLogining = false;
				reLogin();
				if (!mCallback.isRunOnForground())
				{
					Thread.sleep(LOGIN_SLEEP_TIME);
				}
				break;
			}
			else
			{
				Thread.sleep(LOGIN_WAIT_TIME); // 等待服务器返回登录信息，睡眠时间应该短一点，让接收登录消息更快
			}
		}
	}
	
	/**
	 * 重置相关用于控制发送信息的标记
	 */
	private void resetFlag()
	{
		mLoginCount = 0;
		mIsLogining = false;
		mIsRequestReconnect = false;
	}
	
	@Override
	public boolean isAccountLogining()
	{
		return mIsLogining;
	}
	
	/**
	 * Called with the server's login result; a failure leaves the thread not logged in and clears
	 * the reconnect request.
	 */
	synchronized void onLoginResponse(boolean isSuccess)
	{
		mIsLogined = isSuccess;
		resetFlag();
		
		String strUpdate = "WorkspaceNetwork onLoginResponse 登录结果  mIsLogined = " + mIsLogined + " " + Helper.getCurTime() + "\n";//更新位置信息的文件
		Helper.SaveLocationUpdateRecord(strUpdate);
		mLog.e(strUpdate);
	}
	
	/**如当前消息为登录状态的消息，不需要再次登陆*/
	synchronized void reLogin()
	{
		IAccount act = mCallback.getAccount();
		if (act.isAvailableAccount())
		{
			mLog.e("reLogin()");
			mIsLogined = false;
			mIsLogining = false;
			mIsRequestReconnect = true;
			synchronized (mMsgBodyQueue)
			{
				for (int k = 0; k < mMsgBodyQueue.size(); k++)
				{
					if (mMsgBodyQueue.get(k).cmd == Cmd.CMD_Login)
					{
						return; // 不再添加重复登陆信息
					}
				}
				mMsgBodyQueue.addFirst(new MsgBody(Cmd.CMD_Login, act.getHost(), getAccount().getAccountType()) );
			}
			
		}
	}
	
	void onAccountLogouted()
	{
		mIsLogined = false;
		mIsRunning = false;
	}
	
	@Override
	synchronized void onLogout()
	{
		mIsLogining = false;
		mIsLogined = false;
	}
	
	@Override
	public synchronized boolean isAccountLogined()
	{
		return mIsLogined;
	}
	
	/**
	 * Returns false at once if the queue is empty or no key is ready. Otherwise it drains the
	 * queue onto the writable channel; before login, a command that is not allowed yet goes back
	 * to the head and sending stops for this pass.
	 */
	private boolean sendData(Selector selector) throws IOException
	{
		boolean issendnames = false;
		
		if ((mMsgBodyQueue == null) || (mMsgBodyQueue.size() == 0) || (selector.selectNow() == 0))
			return issendnames;
	    
		Iterator<SelectionKey> iter = selector.selectedKeys().iterator();
		while (iter.hasNext())
		{
			try
			{
				SelectionKey key = iter.next();
				iter.remove();
				if (!key.isWritable())
				{
					continue;
				}
				
				SocketChannel sc = (SocketChannel)key.channel();
				synchronized (mMsgBodyQueue)
				{
					MsgBody body = mMsgBodyQueue.poll();
					while (body != null)
					{
						mLog.e("sendData 发送 MsgBody " + body.cmd.toString());
						if (isWritable(body.cmd))
						{
							if (dispatchWrite(sc, body))
							{
								issendnames = true;
								body = mMsgBodyQueue.poll();
							}
							else
							{
								retrieveBody(body);
								return false;
							}
						}
						else if (!mIsLogined)
						{
							retrieveBody(body);
							return false;
						}
					}
				}
			}
			catch (CancelledKeyException e)
			{
				mLog.d("sendData CancelledKeyException " + e.toString());
				e.printStackTrace();
				String strUpdate = "WorkspaceNetwork sendData CancelledKeyException " + e.toString() + " " + Helper.getCurTime() + "\n";//更新位置信息的文件
				Helper.SaveLocationUpdateRecord(strUpdate);
			}
		}
	    
		return issendnames;
	}
	
	/**
	 * 从服务器读取反馈的数据并进行分发
	 * 
	 * @param selector
	 * @return 是否读到了数据
	 * @throws IOException
	 * @throws InterruptedException 
	 * @throws ChannelClosedException 
	 */
	private boolean recvData(Selector selector) throws IOException, InterruptedException
	{
		if (selector.selectNow() != 0)
		{
			boolean isrecv = false;
			Iterator<SelectionKey> iter = selector.selectedKeys().iterator();
			try
			{
				while (iter.hasNext())
				{
					SelectionKey key = iter.next();
					iter.remove();
					if (!key.isReadable())
					{
						continue;
					}
					
					if (performRead((SocketChannel)key.channel()))
					{
						isrecv = true;
					}
					else
					{
						return isrecv;
					}
				}
			}
			catch (ChannelClosedException e) // 网络断开
			{
				Thread.sleep(2000L);
				
				synchronized (mObject)
				{
					if (mIsNetworkDisconnected)
						mObject.wait();
				}
				throw e;
			}
			
			return isrecv;
		}
		else
		{
			return false;
		}
	}
	
	/**
	 * Before login, only login and logout commands may be written.
	 */
	private boolean isWritable(Cmd cmd)
	{
		return mIsLogined || (cmd == Cmd.CMD_Login || cmd == Cmd.CMD_Logout);
	}
	
	/**
	 * Puts the body back at the head so it goes first next time; login bodies are dropped, since
	 * reLogin queues them again.
	 */
	private void retrieveBody(MsgBody body)
	{
		mLog.e("retrieveBody body = " + body.cmd.toString());
		if (body.cmd != Cmd.CMD_Login)
		{
			synchronized (mMsgBodyQueue)
			{
				mMsgBodyQueue.addFirst(body);
			}
		}
	}
	
	/**
	 * A login is reported as sent without writing when already logged in. The post-increment count
	 * lets 6 login writes through in the foreground (count 0 to 5) and throws on the 7th; in the
	 * background 31 pass and the 32nd throws.
	 */
	private boolean dispatchWrite(SocketChannel chan, MsgBody msgbody) throws SocketTimeoutException, IOException
	{
		if (msgbody.cmd == Cmd.CMD_Login)
		{
			if (mIsLogined) 
			{
				return true;
			}
			mLog.e("dispatchWrite Cmd.CMD_Login");
			
			if (mLoginCount++ > (mCallback.isRunOnForground() ? 5 : 30))
			{
				mLog.e("dispatchWrite throw new ChannelClosedException");
				throw new ChannelClosedException("reconnect");
			}
			
			mIsLogining = true;
			mLoginingTime = System.currentTimeMillis();
		}
		else if (msgbody.cmd == Cmd.CMD_GetGroupMember)
		{
			mLog.e("dispatchWrite Cmd.CMD_GetGroupMember");
			mCallback.onStartRequestGroupMembers();
		}
		
        // Every write resets the heartbeat timer.
        mHerartTime = System.currentTimeMillis();
		performWrite(chan, msgbody);
		
		return true;
	}
	
	/**
	 * Unlike checkAndBootVerifyThread, this always starts a new verification thread.
	 */
	@Override
	public void rebootAccount()
	{
		mLog.e("rebootAccount");
		mVerifyNetwork = new AccVerifyNetwork(this);
		bootThread(mVerifyNetwork);
	}
}
