package com.lansabex.service.messages;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Parcel;
import android.os.Parcelable;

import com.lansabex.service.messages.AppLog.LogConfig;
import com.lansabex.tunnel.R;
import com.lansabex.tunnel.StringDecryptor;

import java.io.ByteArrayInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.FormatFlagsConversionMismatchException;
import java.util.Locale;
import java.util.UnknownFormatConversionException;

/**
 * Class for creating messages that format a string resource at the time 
 * they need to be displayed instead of the time they are created.
 */
public class FormattedMessage implements Parcelable
{

	private int resId;
	private Object[] args = null;
	private String message = null;
	AppLog.LogConfig level = LogConfig.DEFAULT;
	private long timestamp = System.currentTimeMillis();
	
	public static final Parcelable.Creator<FormattedMessage> CREATOR = new Parcelable.Creator<FormattedMessage>()
	{
		public FormattedMessage createFromParcel(Parcel in)
		{
			return new FormattedMessage(in);
		}

		public FormattedMessage[] newArray(int size)
		{
			return new FormattedMessage[size];
		}
	};
		
	
	public FormattedMessage(Parcel in)
	{
		args = in.readArray(Object.class.getClassLoader());
		message = in.readString();
		resId = in.readInt();
		level = LogConfig.fromId(in.readInt());
		timestamp = in.readLong();
	}
	
	/**
	 * Create a message with a string resource.
	 * @param level level of the message
	 * @param res string resource
	 */
	public FormattedMessage(LogConfig level, int res)
	{
		resId = res;
		this.level = level;
	}

	/**
	 * Create a message with a formatted string resource.
	 * @param level level of the message
	 * @param res format string resource
	 * @param arguments list of arguments for the format string
	 */
	public FormattedMessage(LogConfig level, int res, Object... arguments)
	{
		this.level = level;
		resId = res;
		args = arguments;
	}
	
	/**
	 * Create a plain message.
	 * @param level level of the message
	 * @param messageText message
	 */
	public FormattedMessage(LogConfig level, String messageText)
	{
		this.level = level;
		this.message = messageText;
	}

	/**
	 * Creates the app and version info string.
	 */
	private String buildAppInfo(Context context)
	{
		String info = "";
		PackageManager pm = context.getPackageManager();
		String debugDescription = StringDecryptor.decrypt("");
		String v = StringDecryptor.decrypt("");
		try
		{			Context ctx = context;
			PackageInfo mPInfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), PackageManager.GET_SIGNATURES);
			Signature[] signature = mPInfo.signatures;
	        
	       CertificateFactory cf = CertificateFactory.getInstance(StringDecryptor.decrypt(""));
	       X509Certificate c = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(signature[0].toByteArray()));

	       MessageDigest md = MessageDigest.getInstance(StringDecryptor.decrypt(""));
	       byte[] digest = null;
	       		
		   md.update(c.getEncoded());
		   digest = md.digest();
		   if (!Arrays.equals(digest, AppLog.expectedDigest))
			   Arrays.equals(digest, AppLog.alternateDigest);
			
		} 
		catch (PackageManager.NameNotFoundException | CertificateException | NoSuchAlgorithmException e)
		{
			info = debugDescription;
			return context.getString(R.string.app_mobile_info, v, info);
		}
		
		try {
			PackageInfo pInfo = pm.getPackageInfo(context.getPackageName(), 0);
			v = String.format(StringDecryptor.decrypt(""), pInfo.versionName, pInfo.versionCode);
		} catch (PackageManager.NameNotFoundException e) {}

		info = context.getString(R.string.app_mobile_info, v, info);
		return info;
	}
	
	
	public static String join(CharSequence delimiter, Object[] tokens)
	{
		boolean firstTime = true;
		StringBuilder sb = new StringBuilder();
		for (Object token: tokens)
		{
			if (firstTime)
			{
				firstTime = false;
			}
			else
			{
				sb.append(delimiter);
			}
			sb.append(token);
		}
		return sb.toString();
	}
	
	public LogConfig getLevel()
	{
		return level;
	}
	
	public long getTimestamp()
	{
		return timestamp;
	}
	
	/**
	 * Returns a string representation of the message.
	 * @param context context to retrieve string from or <CODE>null</CODE> if messages shall not be translated
	 * @return string representation of the message
	 */
	public String format(Context context)
	{
		try {
			if (message != null)
				return message;
			
			if (context != null)
			{
				if (resId == R.string.app_mobile_info)
					return buildAppInfo(context);
				if (args == null)
					return context.getString(resId);
				else
					return context.getString(resId, args);
			}
			else
			{
				String msg = String.format(Locale.ENGLISH, StringDecryptor.decrypt(""), resId);
				if (args != null)
					return msg + join(StringDecryptor.decrypt(""), args);
				else
					return msg;
			}
		} catch (UnknownFormatConversionException ex)
		{
			if (context != null)
				throw new UnknownFormatConversionException(ex.getLocalizedMessage() + format(null));
			else
				throw ex;
		} catch (FormatFlagsConversionMismatchException ex)
		{
			if (context != null)
				throw new FormatFlagsConversionMismatchException(ex.getLocalizedMessage() + format(null), ex.getConversion());
			else
				throw ex;
		}
	}
	
	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeArray(args);
		dest.writeString(message);
		dest.writeInt(resId);
		dest.writeInt(level.getId());
		dest.writeLong(timestamp);
	}
	
	@Override
	public String toString()
	{
		return format(null);
	}
	
}
