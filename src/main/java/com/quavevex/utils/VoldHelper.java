package com.quavevex.utils;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.LinkedList;

public class VoldHelper {
	
	//obtain the third field of lines whose first field is "dev_mount" in vold.fstab
	public static LinkedList<String> parseVoldConfig(){
		LinkedList<String> sdLabels = new LinkedList<String>();
		FileInputStream fs = null;
		File aFile	= new File("/etc/vold.fstab");
		byte[] tempBuffer = new byte[1024];
		byte[] buffer	= null;
		int bufferSize = 0;
		int readCount = 0;
		
		try{
			fs	= new FileInputStream(aFile);
			// Reading stops at the first read that returns fewer than 1024 bytes, and each pass
			// grows buffer by exactly that count.
			do{
				readCount = fs.read(tempBuffer);
				if(readCount > 0){
					if(buffer == null){
						buffer = new byte[readCount];
					}else{
						byte[] temp = new byte[buffer.length + readCount];
						System.arraycopy(buffer, 0, temp, 0, buffer.length);
						buffer	= temp;
					}
					System.arraycopy(tempBuffer, 0, buffer, bufferSize, readCount);
					bufferSize	+= readCount;
				}
			}while(readCount == tempBuffer.length);
			fs.close();
			// With an empty file buffer is still null here; the exception this throws ends in the
			// catch below.
			String content	= new String(buffer);
			String[] lines	= content.split("\\r?\\n");
			String[] strs;
			for(String line : lines){
				// Fields are split on single spaces, so tabs or repeated spaces change which field
				// counts as the third.
				strs	= line.split(" ");
				if(strs!=null && strs[0]!=null && strs[0].equals("dev_mount") && strs.length >= 3 && strs[2]!=null)
					sdLabels.add(strs[2]);
			}  
		}catch(FileNotFoundException e){
	    }catch (Exception e){
	    }
		return sdLabels;
	}
	
	public static String[] getRemovableDevices(){
		String sdCardDirs[] = null; 		
		LinkedList<String> sdCardList = parseVoldConfig();
		if(sdCardList != null && sdCardList.size() > 0){
			String[] mountedDirs	= MountsHelper.getExtStorages(false);
			int i = 0; 
			while(i < sdCardList.size()){
				boolean isMounted = false;
            	for(int j = 0;j < mountedDirs.length; j++){
            		int ret	= sdCardList.get(i).compareTo(mountedDirs[j]);
            		if(ret == 0){
            			isMounted	= true;
            			break;
            		}
            	}
            	// Only advance when keeping an entry, because remove shifts the later entries down
            	// into slot i.
            	if(!isMounted){
            		sdCardList.remove(i);
            	}else{
            		i++;
            	}
            }
			
			// Returns null when labels were found but none exactly matches a mounted directory.
			if(sdCardList!=null && sdCardList.size() > 0){
				sdCardDirs = new String[sdCardList.size()];
			
				for (i=0; i<sdCardDirs.length; i++)
					sdCardDirs[i] = sdCardList.get(i);
				Log.d("VoldHelper", "got removable device:" + sdCardDirs[0]);
			}else
				Log.d("", "no mounted removable device found");
		} else{
			//vold.fstab not exist, use mounts
			Log.d("VoldHelper", "vold.ftab not exist.");
			// Used only when no dev_mount line was found.
			sdCardDirs	= MountsHelper.getExtStorages(true);
		}
        
		return sdCardDirs;
	}	
}
