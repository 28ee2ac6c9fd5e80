package com.dalrenex.client;

import android.content.Context;

import com.dalrenex.cloud.BasicFileInfo;
import com.dalrenex.cloud.DirResult;
import com.dalrenex.cloud.DownloadResult;
import com.dalrenex.cloud.GladSettings;
import com.dalrenex.cloud.GuidResult;
import com.dalrenex.cloud.LoginResult;
import com.dalrenex.cloud.PeerACLResult;
import com.dalrenex.cloud.Result;

import org.json.JSONObject;

/**
 * The client of the cloud storage service. Every call is a POST of an XML request named after the
 * method (namespace defaultns) to "UserEndPoint/<method>", and the JSON answer is read by the
 * matching Result class.
 */
public class WcfClientLibStorage extends OfflineManager
{
	public WcfClientLibStorage(Context context)
	{
		mContext = context;
	}

	public WcfClientLibStorage(Context context, String token, Object unused)
	{
		mContext = context;
		x_glad_token = token;
	}

	/**
	 * Takes what the user typed (e.g. "http://localhost:8080") or a stored endpoint. A missing
	 * scheme becomes http, and an address without "/namespace" gets the service path appended, so
	 * callers can cut the endpoint at "/namespace" to reach the storage pages.
	 */
	public void updateUserEndPoint(String endpoint)
	{
		String ep = endpoint.trim();
		if (ep.indexOf("://") < 0)
			ep = "http://" + ep;
		while (ep.endsWith("/"))
			ep = ep.substring(0, ep.length() - 1);
		if (ep.indexOf("/namespace") < 0)
			ep = ep + "/namespace/ns.svc";
		setUserEndPoint(ep);
	}

	static String escape(String value)
	{
		if (value == null)
			return "";
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/**
	 * Sends <method xmlns=defaultns><name>value</name>...</method>; names and values alternate.
	 */
	JSONObject Call(String method, String... namesAndValues)
	{
		StringBuilder xml = new StringBuilder();
		xml.append("<").append(method).append(" xmlns=\"").append(defaultns).append("\">");
		for (int i = 0; i + 1 < namesAndValues.length; i += 2)
		{
			xml.append("<").append(namesAndValues[i]).append(">");
			xml.append(escape(namesAndValues[i + 1]));
			xml.append("</").append(namesAndValues[i]).append(">");
		}
		xml.append("</").append(method).append(">");
		JSONObject json = JsonHttpPost(UserEndPoint + "/" + method, xml.toString());
		return json != null ? json : new JSONObject();
	}

	public LoginResult JsonLogin(String user, String password)
	{
		LoginResult r = new LoginResult(Call("JsonLogin", "UserName", user, "Password", password));
		if (!r.isSuccess())
			return r;
		x_glad_token = r.getCookie();
		UserId = user;
		GladSettings gs = new GladSettings();
		gs.SetSettings("ltoken", x_glad_token);
		gs.SetSettings("lendpoint", UserEndPoint);
		gs.Close();
		return r;
	}

	public Result JsonLogout()
	{
		return new Result(Call("JsonLogout"));
	}

	public Result PingMobile()
	{
		return new Result(Call("PingMobile"));
	}

	/**
	 * Without a network the listing comes from the on-device cache; otherwise the server answers
	 * and a good listing refreshes that cache.
	 */
	public DirResult JsonDir(String path)
	{
		if (!isConnected())
			return RestoreDirResultFromCache(path);
		DirResult r = new DirResult(Call("JsonDir", "Path", path));
		if (r.isSuccess())
		{
			r.setPath(path);
			SaveDirResultAfterGoodCloudDir(path, r);
			UpdateDirResultWithOnDeviceFile(r);
		}
		return r;
	}

	public Result CreateDir(String path)
	{
		return new Result(Call("CreateDir", "Path", path));
	}

	public Result JsonDeleteFile(String path)
	{
		return new Result(Call("JsonDeleteFile", "Path", path));
	}

	public Result JsonRename(String oldFullPath, String newName)
	{
		return new Result(Call("JsonRename", "Path", oldFullPath, "NewName", newName));
	}

	public BasicFileInfo JsonGetBasicFileInfo(String path)
	{
		return new BasicFileInfo(Call("JsonGetBasicFileInfo", "Path", path));
	}

	public Result JsonWhoHasLockFile(String path)
	{
		return new Result(Call("JsonWhoHasLockFile", "Path", path));
	}

	public DownloadResult CreateDownloadSession(String path)
	{
		return new DownloadResult(Call("CreateDownloadSession", "Path", path));
	}

	public Result AttachLocalFolder(String name, String localPath, String localHostId)
	{
		return new Result(Call("AttachLocalFolder", "Name", name, "LocalPath", localPath, "LocalHostId", localHostId));
	}

	public Result DetachLocalFolder(String name)
	{
		return new Result(Call("DetachLocalFolder", "Name", name));
	}

	public PeerACLResult PeerEnumShareACL(String path)
	{
		return new PeerACLResult(Call("PeerEnumShareACL", "Path", path));
	}

	public GuidResult PeerAddShare(String name, String path, boolean isFolder, String password, String note,
			boolean active, int type, long size)
	{
		return new GuidResult(Call("PeerAddShare", "Name", name, "Path", path, "IsFolder", "" + isFolder,
				"Password", password, "Note", note, "Active", "" + active, "Type", "" + type, "Size", "" + size));
	}

	public Result PeerAddShareAcl(String email, String shareId, boolean read, boolean write, boolean full,
			String note, long expireMinutes)
	{
		return new Result(Call("PeerAddShareAcl", "Email", email, "ShareId", shareId, "Read", "" + read,
				"Write", "" + write, "Full", "" + full, "Note", note, "ExpireMinutes", "" + expireMinutes));
	}
}
