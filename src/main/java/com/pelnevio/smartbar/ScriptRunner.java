/*
 * Runs shell commands and collects what they print. exec() resets the buffers and starts an
 * Executor thread, which opens an "su" or "sh" shell and starts a second reader thread. The reader
 * thread appends each line the shell prints (stderr merged into stdout) to output and lines and
 * reports it to the update listener.
 * Executor writes the command and "exit" to the shell, waits for both the process and the reader,
 * then destroys the process and fires the completion listener. The getters block by polling
 * osThreadFinished, and the static helpers run one command directly and return its output.
 */
package com.pelnevio.smartbar;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class ScriptRunner {
	private Process p;
	private DataOutputStream os;
	private BufferedReader br;
	
	/**
	 * id and tag are caller-owned values that are only stored and returned by their getters; su
	 * selects whether Executor starts "su" or plain "sh".
	 */
	int id = 0;
	Object tag = null;
	boolean su = true;
	private String command = "";
	private StringBuilder output = null;
	private ArrayList<String> lines = null;
	
	public interface OnRunningCompletedListener{
		void OnRunningCompleted(Object sender, String output);
	}
	
	public interface OnOutputUpdatedListener{
		void OnOutputUpdated(Object sender, String addedLine);
	}
	
	private OnRunningCompletedListener completeListener;
	private OnOutputUpdatedListener updateListener;
	
	public ScriptRunner(){
		
		this.command = "";
		
	}
	
	public ScriptRunner(String command) {
		this();
		
		this.command = command;
		
	}
	
	/**
	 * Set to true by the reader thread at end of stream or on an exception, and by Executor after
	 * destroy or on failure; the waiters poll it.
	 */
	private volatile boolean osThreadFinished = false;
	
	/**
	 * Called before every run, so a second exec() starts with an empty output and line list and a
	 * cleared finished flag.
	 */
	private void beginExec(){
		osThreadFinished = false;
		output = new StringBuilder();
		lines = new ArrayList<String>();
	}

	public void exec(){
		beginExec();
		Executor e = new Executor();
		e.start();
	}

	
	/**
	 * Replaces the stored command, so a later exec() with no argument reruns this one.
	 */
	public void exec(String command) {
		beginExec();
		this.command = command;
		
		Executor e = new Executor();
		e.start();
	}
	
	/**
	 * Runs cmd through Runtime.exec with no shell and joins every stdout line with a trailing
	 * "\n"; for example, output lines "a" and "b" give "a\nb\n". Returns null if starting or
	 * reading throws.
	 */
	public static String execSingleCommand(String cmd){
		StringBuilder res = new StringBuilder();
		String s = null;
		try {
			Process p = Runtime.getRuntime().exec(cmd);
			InputStreamReader is = new InputStreamReader(p.getInputStream());
			BufferedReader br = new BufferedReader(is);
			String line;
			 	while ((line = br.readLine()) != null) {
					res.append(line + "\n");
				}
			 	s = res.toString();
			 	br.close();
			 	p.destroy();
		}catch (Exception e) {
			
		}
		
		return s;
	}
	
	/**
	 * Same as execSingleCommand, but keeps the lines in a list; a command that prints nothing
	 * gives an empty list, and a failure gives null.
	 */
	public static ArrayList<String> execSingleCommandLines(String cmd){
		ArrayList<String> lines = new ArrayList<String>();
		try {
			Process p = Runtime.getRuntime().exec(cmd);
			InputStreamReader is = new InputStreamReader(p.getInputStream());
			BufferedReader br = new BufferedReader(is);
			String line;
		 	while ((line = br.readLine()) != null) {
					lines.add(line);
		 	    }
		 	br.close();
		 	p.destroy();
		 	return lines;
			}catch (Exception e) {
				
			}
		
		// reached only when the command failed
		return null;
	}
	
	/**
	 * With false, returns whatever has been read so far; output stays null until the first exec()
	 * has run beginExec.
	 */
	public String getOutput(boolean waitForExec){
		if(waitForExec)
			waitForExecuting();
		return output.toString();
	}

	public ArrayList<String> getOutputLines(){
		waitForExecuting();
		return lines;
	}
	
	public String getOutput(){
		waitForExecuting();
		return output.toString();
	}
	
	/**
	 * Blocks the calling thread by spinning until the reader or Executor sets the flag.
	 */
	public void waitForExecuting(){
		while(!this.osThreadFinished);
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getId() {
		return id;
	}
	
	
	public void setTag(Object tag) {
		this.tag = tag;
	}
	
	public Object getTag() {
		return tag;
	}
	
	public void setOnRunningCompletedListener(OnRunningCompletedListener l){
		this.completeListener = l;
	}
	
	public void setOnOutputUpdatedListener(OnOutputUpdatedListener l){
		this.updateListener = l;
	}
	
	
	 class Executor extends Thread{
		public Executor() {
			super();
			setName("com.pelnevio.hainguyen273.app2card.scrptRunner");
		}
		
		public void run() {
			exec();
		};
		
		public void exec(){
			try {
				
				
				// stderr goes into the read stream, so a full error pipe cannot block the shell.
				p = new ProcessBuilder(su ? "su" : "sh").redirectErrorStream(true).start();
				br = new BufferedReader(new InputStreamReader(p.getInputStream()));
				
				Thread osThread = new Thread(){
					@Override
					public void run() {
						
						String line = "";
						try{
						// Each line goes to both the joined text and the line list before the
						// listener sees it, so getOutput and getOutputLines stay in step.
						while((line = br.readLine()) != null){
							sleep(10);
							output.append(line + "\n");
							lines.add(line);
							raiseOutputUpdated(line);
						}
						osThreadFinished = true;
					}catch(Exception e){
						osThreadFinished = true;
					}
						
					};
					
				};
				osThread.setName("com.pelnevio.hainguyen273.app2card.outputStreamWriter");
				osThread.start();
				
				
				// With an empty command nothing is written; the shell is destroyed at once and
				// completion fires with whatever output has arrived.
				if(command.length() > 0){
					os = new DataOutputStream(p.getOutputStream());
					// The newline ends the command so that the following "exit" runs as a separate
					// line; exit closes the shell's stdout, which ends the reader loop and lets
					// waitFor return.
					if(!command.endsWith("\n"))
						command += "\n";		
					os.writeBytes(command);
					os.writeBytes("exit\n");
					os.flush();
					
					
					// Waiting for both the process and the reader ensures output is complete
					// before the completion listener gets it.
					p.waitFor();
					while(!osThreadFinished);
					
					os.close();
				}

				
				p.destroy();
				osThreadFinished = true;
				raiseRunningCompleted();
				
			}
				catch (Exception e) {
					e.printStackTrace();
				osThreadFinished = true;
					
				// On failure the exception message is appended to output, and no completion
				// callback is raised on this path.
				output.append("error: " + e.getMessage());
			}
			
		}	
		
	}
	
	
	/**
	 * Runs on the Executor thread, not on the thread that called exec.
	 */
	private void raiseRunningCompleted(){
		if(completeListener != null)
			completeListener.OnRunningCompleted(this, output.toString());
	}
	
	/**
	 * Runs on the reader thread once per line, in the order the lines were read.
	 */
	private void raiseOutputUpdated(String addedLine){
		if(updateListener != null)
			updateListener.OnOutputUpdated(this, addedLine);
	}
	
}
