/*
 * Reads fixed-width records from data files under the app's files directory. Each lookup seeks to
 * index times the record width, decodes the bytes as KSC5601 or UTF-8, and trims the text, falling
 * back to an empty or default value when the file can't be read. The same seek-by-width scheme
 * backs the word, image-code, index and sound files, and playSound stitches 10000-byte chunks of
 * sound.sum into sound.mp3 before playing it. The other helpers parse received digit codes, insert
 * a score into a five-row ranking, store and show an ad image, check connectivity and build a
 * styled toast.
 */
package com.zalrotro.korea.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalrotro.korea.AppContext;
import com.zalrotro.korea.phone.zigzagia.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

public class WordDataHelper
{
	/**
	 * Records are 30 bytes, so index 3 starts at byte 90. A missing file or an index past the end
	 * leaves the buffer as zero bytes, which trim reduces to an empty string.
	 */
	public static String readRelayWord(int index)
	{
		RandomAccessFile raf;
		String dat_name;
		String filesDir = AppContext.getContext().getFilesDir().getPath();
		dat_name = filesDir + "/Zalrotro/wordDir/korearelay.dat";

		byte[] buffer = new byte[30];
		byte[] zeros = new byte[30];

		try {
			raf = new RandomAccessFile(dat_name, "r");
			raf.seek(30 * index);
			raf.read(buffer, 0, 30);
		} catch (Exception e0) {
			e0.printStackTrace();
			buffer = zeros;
			raf = null;
		}
		// 읽기에 성공한 경우에만 파일을 닫음
		if (raf != null) {
			try {
				raf.close();
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}

	    String output = decodeKsc5601Range(buffer, 0, 29);
		try {
	    	output = output.trim();
		} catch (Exception e) {
			e.printStackTrace();
		}

	    return output;
	}

	/**
	 * The mode picks the file and record width: 100 bytes for mode 1, 50 for mode 2 and 150 for
	 * modes 3 to 6, so mode 1 index 2 starts at byte 200. Any other mode gets width 0 and an empty
	 * path, whose open fails and yields an empty string.
	 */
	public static String readWordEntry(int index, int mode)
	{
		RandomAccessFile raf;
	    String dat_name;
		String filesDir = AppContext.getContext().getFilesDir().getPath();
	    int size = 150, i;
	    String output;
	    String[] codeStr = {"^", "_", "#", "$", "&", "{", "}", "@"};
	    String[] koreanStr = {"구", "다", "가", "지", "기", "이", "자", "사"};
	    String[] englishStr = {"a", "e", "u", "o", "i", "y", "l", "s"};

		switch(mode)
		{
		case 1:	// 영어단어
			size = 100;
			dat_name = filesDir + "/Zalrotro/wordDir/english.dat";
		break;
		case 2:	// 한자단어
			size = 50;
			dat_name = filesDir + "/Zalrotro/wordDir/hanjaword.dat";
		break;
		case 3:
			dat_name = filesDir + "/Zalrotro/wordDir/explain.dat";
		break;
		case 4:
			dat_name = filesDir + "/Zalrotro/wordDir/explaincho.dat";
		break;
		case 5:	// 속담
			dat_name = filesDir + "/Zalrotro/wordDir/sokdamexplain.dat";
		break;
		case 6:	// 속담
			dat_name = filesDir + "/Zalrotro/wordDir/sokdamword.dat";
		break;
		default:
			dat_name = "";
			size = 0;
		}

		byte[] buffer = new byte[size];
		byte[] zeros = new byte[size];

		try {
			raf = new RandomAccessFile(dat_name, "r");
			raf.seek(index * size);
			raf.read(buffer, 0, size);
		} catch (Exception e) {
			e.printStackTrace();
			buffer = zeros;
			raf = null;
		}
		if (raf != null) {
			try {
				raf.close();
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}

		// Mode 2 reorders characters after decoding. "AB" becomes "BA" and "ABC" becomes "CBA".
		// Four or more characters move the second-to-last one to the front, so "ABCD" becomes
		// "CABD". An empty record stays empty.
		if (mode == 2) { // UTF-8 디코드 후 글자 순서 복원
			output = decodeUtf8Range(buffer,0,size-1).trim();
			int stringLength = output.length();
			String firstChar = output.substring(0, Math.min(1, stringLength));
			switch (stringLength) {
				case 0:
				case 1:
					break;
				case 2:
					String secondChar = output.substring(1, 2);
					output = secondChar + firstChar;
					break;
				case 3:
					String lastChar = output.substring(stringLength - 1, stringLength);
					String middleChar = output.substring(1, stringLength - 1);
					output = lastChar + middleChar + firstChar;
					break;
				default:
					String prefix = output.substring(0, stringLength - 2);
					output = output.substring(stringLength - 2, stringLength - 1) + prefix + output.substring(stringLength - 1, stringLength);
					break;
			}
		} else {// KSC5601 디코드 후 기호를 글자로 복원
			output = decodeKsc5601Range(buffer,0,size-1);

			// Symbols stand for letters in the stored text. Mode 1 maps each of the eight codeStr
			// symbols to the englishStr letter at the same position, mode 3 maps them to the
			// koreanStr syllable, and modes 4 to 6 keep the text as decoded. No replacement
			// produces another symbol, so the loop order does not change the result.
			if (mode == 1) {
				for (i = 0; i < 8; i++) {
					output = output.replace(codeStr[i], englishStr[i]);
				}
			} else if (mode == 3) {
				for (i = 0; i < 8; i++) {
					output = output.replace(codeStr[i], koreanStr[i]);
				}
			}
		}

		try {
			output = output.trim();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return output;
	}

	/**
	 * Reads or writes the 5-byte record at index in image.dat, which opening in "rw" mode creates
	 * if missing. accessCode 0 returns the stored code trimmed, or 10000 if opening or reading
	 * throws. accessCode 1 writes imageCode, using 10000 when it is null, and like every code but
	 * 0 it returns 10000.
	 */
	public static String accessImageCode(final int accessCode, final int index, String imageCode)
	{
		int WIDTH = 5;
		RandomAccessFile raf;
		String dat_name;
		String filesDir = AppContext.getContext().getFilesDir().getPath();
		dat_name = filesDir + "/Zalrotro/wordDir/image.dat";
		byte[] buffer = new byte[WIDTH];
		String strImageCode = "10000";
		if(imageCode == null){
			imageCode = strImageCode;
		}

		switch (accessCode) {
			case 0:
				try {
					raf = new RandomAccessFile(dat_name, "rw");
					raf.seek(WIDTH * index);
					raf.read(buffer, 0, WIDTH);
					strImageCode = decodeKsc5601Range(buffer,0,WIDTH-1);
					strImageCode = strImageCode.trim();
					raf.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				break;
			case 1:
				try {
					raf = new RandomAccessFile(dat_name, "rw");
					raf.seek(WIDTH * index);
					// The bytes are written unpadded in the platform's default charset. A code of
					// exactly five ASCII characters fills one record, a longer one runs into the
					// next record, and a shorter one leaves the old tail bytes in place.
					raf.write(imageCode.getBytes());
					raf.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case 2:
				break;
			default:
				break;
		}

	    return strImageCode;
	}
	
	/**
	 * Copies raw[start..end] inclusive, so 0 and 49 give 50 bytes. An out-of-range index is caught
	 * and gives an empty string.
	 */
	public static String decodeUtf8Range(byte[] raw, int start, int end)
	{
	    try {
	    	byte[] data = new byte[end - start + 1];

	    	for (int i = start; i <= end; i++)
	    	{
	        	data[i - start] = raw[i];
	    	}
	    	return new String(data, "UTF-8").trim();
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * soundOn 0 disables sound. Index entries target-2 and target-1 are 8-byte decimal chunk
	 * numbers giving the start and the exclusive end. For example, 12 and 15 copy chunks 12 to 14,
	 * which is 30000 bytes, out of sound.sum, so target must be at least 2.
	 */
	public static void playSound(int target, int soundOn, float fVolume)
	{
		if (soundOn == 0) return;

		int i;
		MediaPlayer mediaPlayer = new MediaPlayer();
		mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		// Each call makes its own player, which frees itself once the clip has played.
		mediaPlayer.setOnCompletionListener(MediaPlayer::release);

		String path = AppContext.getContext().getFilesDir().getPath() + "/Zalrotro/sound/";

		String summedpath = path + "sound.sum";
		String indexpath = path + "sound.idx";
		String soundpath = path + "sound.mp3";
		RandomAccessFile raf = null;
		RandomAccessFile raf2 = null;

		int start, end;
		byte[] buffer = new byte[10000];

		int entity_size = 10000; // mp3 또는 어디오데이터 파일의 엔티티 크기
		int WIDTH = 8;

		// sound.mp3 is removed first because the "rw" copy below writes over an existing file
		// without shortening it. Without this, a shorter clip would keep the old clip's tail.
		File fdel = new File(soundpath);
		fdel.delete();

		try {
			byte[] index = new byte[WIDTH];
			raf = new RandomAccessFile(indexpath, "r");
			// Entry target-1 holds the end chunk and entry target-2 the start. With the javadoc's
			// 12 and 15, chunk 12 lands at byte 0 of sound.mp3 and chunk 14 at byte 20000.
			raf.seek(WIDTH * (target - 1));
			raf.read(index, 0, WIDTH);
			String idxStr = decodeKsc5601Range(index, 0, WIDTH - 1);
			end = Integer.parseInt(idxStr);
			raf.seek(WIDTH * (target - 2));
			raf.read(index, 0, WIDTH);
			idxStr = decodeKsc5601Range(index, 0, WIDTH - 1);
			start = Integer.parseInt(idxStr);

			raf.close();

			raf = new RandomAccessFile(summedpath, "r");
			raf2 = new RandomAccessFile(soundpath, "rw");
			for (i = start; i < end; i++) {
				raf.seek(entity_size * i);
				// The last chunk may be shorter; only the bytes read are written.
				int read = raf.read(buffer, 0, entity_size);
				raf2.seek(entity_size * (i - start));
				raf2.write(buffer, 0, read);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Closes both files, also after a failed step. The index file may already be closed
			// there, and closing it again is harmless.
			try {
				if (raf != null) raf.close();
				if (raf2 != null) raf2.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		try {
			mediaPlayer.setDataSource(soundpath);
			mediaPlayer.prepare();
			mediaPlayer.start();
			// Volume is applied to both channels after playback starts; MediaPlayer takes values
			// from 0.0 to 1.0.
			mediaPlayer.setVolume(fVolume, fVolume);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

    /**
     * Writes the bitmap as PNG to adimage.png in the sound folder, where showAdImage reads it. PNG
     * is lossless, so the quality of 100 has no effect.
     */
    public static void saveAdImage(Bitmap bitmap)
    {
        String strPath = AppContext.getContext().getFilesDir().getPath() + "/Zalrotro/sound/adimage.png";
        try {
            FileOutputStream out = new FileOutputStream(strPath);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
        } catch (Exception e) {
			e.printStackTrace();
		}
    }

    public static void showAdImage(ImageView aImageView)
    {
		try {
            Bitmap bitmap;
            String strPath = AppContext.getContext().getFilesDir().getPath() + "/Zalrotro/sound/adimage.png";
            bitmap = BitmapFactory.decodeFile(strPath);

			// A missing or unreadable file makes decodeFile return null, which clears the view.
			// Any exception is ignored.
			aImageView.setScaleType(ImageView.ScaleType.FIT_XY);
			aImageView.setImageBitmap(null);
			aImageView.setImageBitmap(bitmap); //imgView에 뿌려주는 로직
		} catch (Exception e) {
		}
    }

    /**
     * Reports true when Wi-Fi, or else mobile data, is connected or connecting. getNetworkInfo
     * returns null for a network type the device lacks, and the resulting NullPointerException
     * reports false.
     */
    public static boolean isNetworkAvailable(){
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) AppContext.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo.State wifi = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState();
			if (wifi==NetworkInfo.State.CONNECTED || wifi==NetworkInfo.State.CONNECTING) {
				return true;
			}

            NetworkInfo.State mobile = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).getState();
			return mobile==NetworkInfo.State.CONNECTED || mobile==NetworkInfo.State.CONNECTING;
		} catch (NullPointerException npe) {
			return false;
		}
    }

    /**
     * Splits the first 24 characters into four 6-digit fields and subtracts 100000 from each, so
     * "100005100010100000123456" gives 5, 10, 0 and 23456. Characters after the 24th are ignored.
     * A shorter string or a non-number sets all four codes to 0, including any already parsed.
     */
    public static int[] parseCodesFixed(String receCode)
    {
		String[] string = new String[4];
		int[] code = new int[4];
		int numLength = 6;

		try {
			string[0] = receCode.substring(0,numLength);
			code[0] = Integer.parseInt(string[0]) - 100000;
			string[1] = receCode.substring(numLength,numLength*2);
			code[1] = Integer.parseInt(string[1]) - 100000;
			string[2] = receCode.substring(numLength*2,numLength*3);
			code[2] = Integer.parseInt(string[2]) - 100000;
			string[3] = receCode.substring(numLength*3,numLength*4);
			code[3] = Integer.parseInt(string[3]) - 100000;
		} catch (Exception e) {
			e.printStackTrace();

			for (int i = 0; i < 4; i++) {
				code[i] = 0;
			}
		}

		return code;
    }

    /**
     * dataMode sets the field width and the offset. Mode 1 matches parseCodesFixed, mode 0 uses
     * 3-digit fields minus 100, and any other value takes single digits unchanged. For mode 0,
     * "101205099100" gives 1, 105, -1 and 0, and any failure zeroes all four codes.
     */
    public static int[] parseCodesByMode(String receCode, int dataMode)
    {
		String[] string = new String[4];
		int[] code = new int[4];
    	int numLength = 0;
		int diffCode = 0;

    	switch(dataMode)
		{
		case 1:
	 		numLength = 6;
	 		diffCode = 100000;
		break;
		case 0:
				numLength = 3;
				diffCode = 100;
		break;
		default:
	 		numLength = 1;
	 		diffCode = 0;
		}

		try {
			string[0] = receCode.substring(0,numLength);
			code[0] = Integer.parseInt(string[0]) - diffCode;
			string[1] = receCode.substring(numLength,numLength*2);
			code[1] = Integer.parseInt(string[1]) - diffCode;
			string[2] = receCode.substring(numLength*2,numLength*3);
			code[2] = Integer.parseInt(string[2]) - diffCode;
			string[3] = receCode.substring(numLength*3,numLength*4);
			code[3] = Integer.parseInt(string[3]) - diffCode;
		} catch (Exception e) {
			e.printStackTrace();

			for (int i = 0; i < 4; i++) {
				code[i] = 0;
			}
		}

		return code;
    }

    /**
     * Reads up to five name/score pairs from a "--" separated string. userName goes in at the row
     * equal to the count of scores at or above gradePoint, lower rows shift down, and the fifth
     * row drops out. With "A--90--B--70--C--50" and 70, two scores count, so the new entry takes
     * row 2 below B, ties going to the existing entry, and C moves to row 3. Unfilled rows stay
     * null with score 0, and when all five count nothing is inserted.
     */
    public static String[][] insertRankEntry(String firstGrade, String userName, int gradePoint)
    {
		String[][] nameScore;
		String[] tempScore;
		int[] integerScore = new int[5];
		tempScore = firstGrade.split("--");
		nameScore = new String[5][2];

		int scoresAtOrAbove = 0;
		try {
			for (int i = 0, k = 0; i < tempScore.length && k<=4; i += 2,k++) {
				nameScore[k][0] = tempScore[i];
				nameScore[k][1] = tempScore[i + 1];
				integerScore[k] = Integer.parseInt(tempScore[i + 1]);
			}
		} catch (Exception e0) {
			e0.printStackTrace();

			// After a parse failure, rows read so far stay. The score becomes 0, which every slot
			// scoring 0 or more, filled or not, counts against, so it is placed only if a negative
			// score was read.
			gradePoint = 0;   // 에러가 났을 때는 점수를 0으로 함
		}
		for(int i=0; i<5; i++)
		{
			if (gradePoint<=integerScore[i])
			{
				++scoresAtOrAbove;
			}
		}
		int seatRank = scoresAtOrAbove;
		if (seatRank<5) {
			for(int i=4; i>seatRank; i--)
			{
				nameScore[i][0] = nameScore[i - 1][0];
				nameScore[i][1] = nameScore[i - 1][1];
			}
			nameScore[seatRank][0] = userName;
			nameScore[seatRank][1] = String.valueOf(gradePoint);
		}
		return nameScore;
	}

    /**
     * Inflates toast_layout with the message and places the toast horizontally centred, offset 175
     * pixels vertically. The caller must still call show.
     */
    @SuppressLint("InflateParams")
    public static Toast makeToast(String message, int duration)
    {
    	LayoutInflater inflater = (LayoutInflater)AppContext.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.toast_layout, null);
		TextView text = layout.findViewById(R.id.zalrotro_toast);
		text.setText(message);
		Toast toast = new Toast(AppContext.getContext());
		toast.setGravity(Gravity.CENTER_HORIZONTAL, 0, 175);
		toast.setDuration(duration);
		toast.setView(layout);
		return toast;
    }

	/**
	 * Does the same copy-and-trim as decodeUtf8Range but decodes with the KSC5601 charset. An
	 * unsupported charset or a bad range gives an empty string.
	 */
	public static String decodeKsc5601Range(byte[] raw, int start, int end)
	{
	    try {
	    	byte[] data = new byte[end - start + 1];

	    	for (int i = start; i <= end; i++)
	    	{
	        	data[i - start] = raw[i];
	    	}
	    	return new String(data, "KSC5601").trim();
		} catch (Exception e) {
			return "";
		}
	}

	// korData 의 인덱스 파일에 기록된 번호들을 읽어 리턴
	public static int[] loadIndexTable(int fileNo) {
		// Records are 7-byte decimal numbers, and fileNo 5 reads chosengquiz.idx. A missing file
		// gives an empty array.
		RandomAccessFile raf;
		String dat_name;
		String filesDir = AppContext.getContext().getFilesDir().getPath();

		int size = 7;
		byte[] buffer = new byte[size];
		int[] indexTable = null;

		if(fileNo == 5) {
			dat_name = filesDir + "/Zalrotro/korData/chosengquiz.idx";
		}else {
			// Any other fileNo opens word<fileNo>.idx, so 3 opens word3.idx.
			dat_name = filesDir + "/Zalrotro/korData/word" + String.valueOf(fileNo).trim() +  ".idx";
		}

		// 문제수를 구하기 위해 ***.idx  파일의 크기를 구함.
		try {
			raf = new RandomAccessFile(dat_name, "r");
			// Integer division drops a partial trailing record, so a 37-byte file yields 5 entries
			// at offsets 0, 7, 14, 21 and 28.
			int entryCount = (int) raf.length()/size;
			indexTable = new int[entryCount];
			raf.close();
		} catch (Exception e) {
			e.printStackTrace();
			indexTable = new int[0];
		}

		try (RandomAccessFile raf2 = new RandomAccessFile(dat_name, "r")) {
			int totalQues = (int) raf2.length() / size;
			int intIndex;
			String tempString;
			for (int i = 0; i < totalQues; i++) {
				raf2.seek(size * i);
				raf2.read(buffer, 0, size);
				tempString = decodeKsc5601Range(buffer, 0, size - 1);
				// A record that isn't a number ends the loop through the catch, leaving it and
				// every later entry at 0.
				intIndex = Integer.parseInt(tempString.trim());
				indexTable[i] = intIndex;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return indexTable;
	}

	// 오늘의 기능만 데이터 위치를 구함
	public static int readTodayIndex(final int infoCode)
	{
	    // today.idx holds 7-byte decimal numbers, so infoCode 4 reads bytes 28 to 34. Any failure
	    // returns the initial value 2.
	    int size = 7;
	    int todayPos = 2;
		String dat_name;
		String filesDir = AppContext.getContext().getFilesDir().getPath();
		dat_name = filesDir + "/Zalrotro/korData/today.idx";
	    byte[] buffer = new byte[size];

	    try (RandomAccessFile raf = new RandomAccessFile(dat_name, "r")) {
		    raf.seek(size * infoCode);
		    raf.read(buffer, 0, size);
		    String initString = decodeKsc5601Range(buffer,0,size-1);
		    todayPos = Integer.parseInt(initString.trim());
	    } catch (Exception e) {
			e.printStackTrace();
	    }

		return todayPos;
	}
}
