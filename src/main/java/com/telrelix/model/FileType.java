/*
 * Describes a category of files, such as pictures or archives, with its display name, icon,
 * numeric id, extension list and a list of matching files. A static block fills four lookup maps
 * keyed by TYPE, pairing each enum constant with the entry at the same position in showNames,
 * showIcons, showIds and showTags. The Context constructor reads those maps to fill an instance.
 */
package com.telrelix.model;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.ltgame.game.sgcards.c360.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class FileType {

	public int id;
	public ArrayList<File> files;
	public Drawable icon;
	public String typeName;
	public TYPE type;
	/**
	 * Declaration order is the index into the show* arrays, so reordering or inserting a constant
	 * changes the name, icon, id and extensions it receives.
	 */
	public static enum TYPE
	{
		TYEP_AUDIO,
		TYEP_DOC,
		TYPE_PIC,
		TYEP_MP3,
		TYPE_APK,
		TYPE_ZIP
	}

	private static final int TYEP_AUDIO = 0;
	private static final int TYEP_DOC = 1;
	private static final int TYEP_PIC = 2;
	private static final int TYEP_MP3 = 3;
	private static final int TYPE_APK= 4;
	private static final int TYPE_ZIP = 5;
	/**
	 * Neither TYPE_OTHER (7) nor TYEP_FILE (6) appears in showIds, so no TYPE maps to these ids.
	 */
	private static final int TYPE_OTHER = 7;
	private static final int TYEP_FILE = 6;

	private static final String[] PICTUREFLAGS = new String[]{".bmp",".png",".jpg",".jpeg"};
	private static final String[] MUSICFLAGS = new String[]{".mp3",".wma"};
	private static final String[] AUDIOFLAGS = new String[]{".avi","rmvb"};
	private static final String[] DOCFLAGS = new String[]{".doc",".pdf"};
	private static final String[] APKFLAGS = new String[]{".apk"};
	private static final String[] FILETAGS = new String[]{};
	private static final String[] OTHERTAGS = new String[]{};
	private static final String[] ZIPTAGS = new String[]{".zip",".rar"};

	public static final HashMap<TYPE, String> names = new HashMap<TYPE, String>();
	public static final HashMap<TYPE, Integer> icons = new HashMap<TYPE, Integer>();
	public static final HashMap<TYPE, Integer> ids = new HashMap<TYPE, Integer>();
	public static final HashMap<TYPE, String[]> tags = new HashMap<TYPE, String[]>();

	/**
	 * Six entries, one per TYPE, in enum declaration order; the icon, id and tag arrays below
	 * follow the same order.
	 */
	private static final String[] showNames = new String[]{"视频","文档","图片","音乐","APK","压缩文件"};
	
	private static final int[] showIcons = new int[]{	
		R.drawable.icon_flash,
		R.drawable.icon_doc,
		R.drawable.icon_png,
		R.drawable.icon_mp3,
		R.drawable.icon_app,
		R.drawable.icon_zip
	};
	private static final int[] showIds = new int[]{
		TYEP_AUDIO,
		TYEP_DOC,
		TYEP_PIC,
		TYEP_MP3,
		TYPE_APK,
		TYPE_ZIP
	};
	private static final String[][] showTags = new String[][]{
		AUDIOFLAGS,
		DOCFLAGS,
		PICTUREFLAGS,
		MUSICFLAGS,
		APKFLAGS,
		ZIPTAGS
	};

	static{
		// Each array element is read before any put for that index. If an array were shorter than
		// TYPE.values(), the ArrayIndexOutOfBoundsException would be logged and that constant
		// would be missing from all four maps.
		TYPE[] types = TYPE.values();

		for(int i = 0; i < types.length; i++)
		{
			try{
				TYPE type_item = types[i];
				names.put(type_item, showNames[i]);
				icons.put(type_item, showIcons[i]);
				ids.put(type_item, showIds[i]);
				tags.put(type_item, showTags[i]);
			}catch(Exception e) {
				Log.i("debug",e.toString());
			}
		}
	}

	/**
	 * Leaves id at 0 and icon, typeName and type null; only files is set.
	 */
	public FileType(){
		this.files = new ArrayList<File>();
	}

	public FileType(Context context, TYPE type_item){
		// The static block puts every TYPE into ids, so unboxing here finds a value.
		id = ids.get(type_item);
		icon = context.getResources().getDrawable(icons.get(type_item));
		typeName = names.get(type_item);
		type = type_item;
		this.files = new ArrayList<File>();
	}

}
