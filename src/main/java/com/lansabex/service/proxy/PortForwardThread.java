package com.lansabex.service.proxy;

import com.lansabex.service.messages.AppLog;
import com.lansabex.tunnel.StringDecryptor;
import com.lansabex.tunnel.handyMainActivity;
import com.trilead.ssh2.Connection;
import com.trilead.ssh2.LocalPortForwarder;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Random;

//Periodically sends an HTTP request through an SSH local port forward and logs the response.
	
	
	public class PortForwardThread extends Thread 
	{
		private final String host;
		private final Connection connection;
		private LocalPortForwarder forwarder;
		private Socket socket;
		private boolean running;

		public PortForwardThread(Connection connection, String hostname) 
		{
		this.connection = connection;
		host = hostname;
		}
		
		private int nextDelay()
		{
			int ms = new Random().nextInt(6)+5;
			return ms * 1500;
		}

	      @Override
	      public void run() 
	      {
	    	  AppLog.logMessage(StringDecryptor.decrypt("") + host);

	    	  try
	          {
	    		  forwarder = this.connection.createLocalPortForwarder(9395, host, 80);    		  
	    		  this.running = true;
	    		  while(this.running)
	    		  {        		  
		    		  try
			          {
		    			  socket = new Socket(StringDecryptor.decrypt(""), 9395);
		    			  // Timeout of 20s to ensure we don't hang around forever...
		    			  socket.setSoTimeout(20 * 1000);
		    			  OutputStream os = socket.getOutputStream();
		    			  os.write((StringDecryptor.decrypt("") + host +
		    					  StringDecryptor.decrypt("") + host + 
		    					  "\r\n\r\n").getBytes());
		    			  os.flush();
		    			  BufferedReader r = new BufferedReader(new InputStreamReader(socket.getInputStream()));
		    			  String response;
		    			  if ((response = r.readLine()) != null)
		    			  {
		    				  if (response.contains(StringDecryptor.decrypt("")))
		    					  AppLog.logMessage(StringDecryptor.decrypt("") + response + 
		    							  StringDecryptor.decrypt("") + 
		    							  handyMainActivity.dataOnText + StringDecryptor.decrypt(""));
		    				  else
		    					  AppLog.logMessage(StringDecryptor.decrypt("") +response + 
		    							  StringDecryptor.decrypt("") + 
		    							  handyMainActivity.dataOffText + StringDecryptor.decrypt(""));
		    			  }
		    			  else
		    			  {
		    				  AppLog.logMessage(StringDecryptor.decrypt(""));
		    			  }
		    				  
		    			  r.close();
		    			  os.close();
		    			  socket.close();
			          }
			          catch (Exception e)
			          {
			        	  AppLog.logMessage(StringDecryptor.decrypt("") + e.toString());
			        	  // closing the socket closes its streams too
			        	  try {
			        		  if (socket != null)
			        			  socket.close();
			        	  } catch (Exception ignore) {}
			          }
	    			  
		    		  try {
		                // Between 7.5 seconds and 15 seconds
				    	  Thread.sleep(nextDelay());
		              } catch (Exception ex) {
		            	  forwarder.close();
		            	  forwarder = null;
		                // Quit the ssh-tunnel loop.
		                break;
		              }
	    		  }
	    	  } catch (Exception e)
	      	  {
	    		  AppLog.logMessage(StringDecryptor.decrypt("") + e.toString());
	    	  }
		}
	}
