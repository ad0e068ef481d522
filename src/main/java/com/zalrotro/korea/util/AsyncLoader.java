/*
 * Runs computeInBackground on a new thread and hands its result to onResult on the main thread.
 * execute calls onStart on the caller's thread first. The result travels through the output field,
 * which the main-looper handler reads after run posts an empty message.
 */
package com.zalrotro.korea.util;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

public abstract class AsyncLoader<A1, A2> implements Runnable
{
	private A1 input;

	private A2 output;

	private Handler handler;

	public AsyncLoader()
	{
		super();
		handler = new Handler(Looper.getMainLooper())
		{
			@Override
			public void handleMessage(Message msg)
			{
				super.handleMessage(msg);
				onResult(output);
			}
		};
	}

	public final void execute(A1 input)
	{
		this.input = input;
		onStart();
		new Thread(this).start();
	}

	protected abstract void onStart();
	protected abstract A2 computeInBackground(A1 input);
	protected abstract void onResult(A2 output);

	public void run()
	{
		this.output = computeInBackground(input);
		handler.sendEmptyMessage(0);
	}
}
