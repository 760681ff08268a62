/*
 * Checks that local game resources are complete using a list file whose first line is the resource
 * version and whose remaining lines are relative paths under RESOURCES_PATH. doCheck asks for the
 * list file itself first. After that it loads the list once into static state and stops at the
 * first path that does not exist. That path is split by setDownLoadFileName so getAD and
 * getSaveDir describe what to fetch and where to save it.
 */
package org.lt.update;

import com.lt.version.util.Ad;
import com.lt.version.util.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class UpdateCheckFile {
	
	public final static String TAG = "UpdateCheckFile";
	public final static int CHECK_OK = 0;
	public final static int CHECK_ERR = 1;
	public final static int CHECK_DOWN = 2;
	public final static String ResList_Ver_File = "gameResourceList";
	public final static String Res_Down_FLODER = "Resources/";
	private static String m_cur_res_ver;
	
	private static List m_filename_list =  null;
	/**
	 * Static and never reset here, so a later doCheck resumes at the entry that was missing
	 * instead of rescanning.
	 */
	private static int m_cur_index = 0;
	UpdateActivity m_context = null;
	
	private String m_down_file_name = null;
	private String m_down_floder_name = "";
	
	
	public UpdateCheckFile(UpdateActivity ctx)
	{
		m_context = ctx;
	}
	
	/**
	 * Leaves m_filename_list null when the file is empty or reading throws, which doCheckFileList
	 * reports as CHECK_ERR.
	 */
	private void addFile2List()
	{
		try
		{
			String fn = PathAndUrl.RESOURCES_PATH + ResList_Ver_File; 
			File filelist = new File(fn);
			BufferedReader in = new BufferedReader(new FileReader(filelist));
			
			String str = in.readLine();
			if( str != null)
			{
				m_cur_res_ver = str.trim();
				m_filename_list = new ArrayList();
				while( (str = in.readLine()) != null)
				{
					m_filename_list.add(str.trim());
				}
			}
			in.close();
			
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	private int doCheckFileList() {
		if( m_filename_list == null)
		{
			// 读取资源文件出错
			return CHECK_ERR;
		}
		
		// The index is not advanced before returning CHECK_DOWN, so the missing entry is checked
		// again on the next call and passed only once it exists.
		for( ; m_cur_index < m_filename_list.size(); m_cur_index ++)
		{
			String fn = (String)m_filename_list.get(m_cur_index);
			
			// Check this file 
			File f = new File(PathAndUrl.RESOURCES_PATH + fn);
			File folder = new File(f.getParent());
			if( folder.exists() == false)
			{
				folder.mkdirs();
			}
			
			// Counts entries already passed, e.g. index 3 of 10 gives 30.
			int percent = m_cur_index * 100 / m_filename_list.size();
			if (percent > 100)
			{
				percent = 100;
			}
			
			String[] msg = new String[2];
			msg[0] = "";
			msg[1] = String.valueOf(percent);
			m_context.postMsg(GeneralHandler.Progress, msg);
			
			if ( f.exists() == false)
			{
				// file not exist
				setDownLoadFileName(fn);
				return CHECK_DOWN;
			}
		}
		
		return CHECK_OK;
	}
	
	/**
	 * Returns the first line untrimmed, or "0" when the list file is missing, empty or unreadable.
	 */
	public static String reGetResVersion()
	{
		try
		{
			String fn = PathAndUrl.RESOURCES_PATH + ResList_Ver_File; 
			File filelist = new File(fn);
			if( filelist.exists() )
			{
				BufferedReader in = new BufferedReader(new FileReader(filelist));
				
				String str = in.readLine();
				in.close();
				if( str != null)
				{
					return str;
				}
			}
		}catch(IOException io){
			io.printStackTrace();
		}
		
		return "0";
		
	}
	
	/**
	 * CHECK_DOWN : a file needs downloading, CHECK_OK : all files exist, CHECK_ERR : resource list not read
	 * @return
	 */
	public int doCheck()
	{
		String fn = PathAndUrl.RESOURCES_PATH + ResList_Ver_File;
		
		File filelist = new File(fn);
		if( filelist.exists() == false)
		{
			// The bare list name has no folder part, so it is saved directly under RESOURCES_PATH.
			setDownLoadFileName(ResList_Ver_File);
			return CHECK_DOWN;
		}
		
		if( m_filename_list == null)
		{
			addFile2List();
		}
		
		return doCheckFileList();
	}
	
	public Ad getAD()
	{ 
		String url = UpdateActivity.ServerResUrl + "Resources/" + m_cur_res_ver
				 + "/" + m_down_floder_name + m_down_file_name;
		
		Ad ad = new Ad();
		// Apart from the file name and URL, every field is a fixed value.
		ad.setIdent(Utils.String2Int("aa"));
		ad.setTitle("check_file");
		ad.setFileName(m_down_file_name);
		ad.setDownloadAddress(url);
		ad.setSize("1024");
		ad.setVersion("1");
		
		return ad;
	}
	
	public String getFileName()
	{
		return m_down_file_name;
	}
	
	public String getSaveDir()
	{
		return PathAndUrl.RESOURCES_PATH + m_down_floder_name;
	}
	
	public void setDownLoadFileName(String fn)
	{
		// Splits at the last '/', falling back to '\\'; "img/ui/a.png" gives folder "img/ui/" and
		// name "a.png", and a bare name gets an empty folder.
		int pos = fn.lastIndexOf("/");
		if (pos < 0)
		{
			pos = fn.lastIndexOf("\\");
		}
		
		if (pos < 0)
		{
			m_down_floder_name = "";
			m_down_file_name = fn;
		}else{
			m_down_floder_name = fn.substring(0, pos) + "/";
			m_down_file_name = fn.substring(pos+1);
		}
		
	}
}
