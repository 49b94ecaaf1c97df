/*
 * Builds code patterns from fixed character positions and hands them to the inherited
 * listMatchCodes or listCodes to fetch lists of procedure codes, then filters or merges those
 * lists by the character at index 5, and sorts code arrays by fixed byte fields. It also looks up
 * single records by code or identification number, forwards bitmap queries to the display or print
 * bitmap source chosen by a flag, and tidies strings. Every member except the constructor is
 * static, so callers use the class without creating instances.
 */
package jp.co.valrozo.trepwin;

import java.awt.Dimension;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Vector;

public class TrepRecord extends DataRecord{
	
	TrepRecord(int index){
		super(index);
	}

	
	/*	数値を10進数字コードとして codeBuf の offset から len 桁に
		右詰めで書き込み、余った上位桁は '0' で埋める
	*/
	public static void int2code(byte[] codeBuf, int value, int offset, int len){
		// Digits are written from the rightmost slot leftward. For example, value 42 with offset 2
		// and len 3 gives '0','4','2' in slots 2..4. A value with more than len digits keeps only
		// its low len digits, so 1234 in 3 slots gives "234". Zero or a negative value leaves
		// every slot '0'.
		int pos=offset+len-1;
		while(value>0&&pos>=offset){
			int digit=value%10;
			value/=10;
			codeBuf[pos--]=(byte)('0'+digit);
		}
		while(pos>=offset){
			codeBuf[pos--]='0';
		}
	}
	
	/**
	 * Orders codes by the signed byte at index 5, then by the three characters at 2..4, then by
	 * those at 6..8, both compared as strings built with the platform charset. Any exception, such
	 * as an array too short for these indexes, makes the pair compare as equal.
	 */
	public static void syuSort(byte[][] codes){
		Arrays.sort(codes, new Comparator(){
			public int compare(Object o1, Object o2){
				byte[] b1=(byte[])o1;
				byte[] b2=(byte[])o2;
				try{
					if(b1[5]<b2[5]) return -1;
					if(b1[5]>b2[5]) return 1;
					String s1=new String(b1,2,3);
					String s2=new String(b2,2,3);
					int n;
					if((n=s1.compareTo(s2))!=0) return n;
					s1=new String(b1,6,3);
					s2=new String(b2,6,3);
					return s1.compareTo(s2);
				}
				catch(Exception ex){
					return 0;
				}
			}
		});
	}
	/**
	 * Uses the same scheme with a different key order: the four characters at 1..4 first, then the
	 * byte at index 5, then the characters at 6..8. Exceptions again yield equality.
	 */
	public static void ruiSort(byte[][] codes){
		Arrays.sort(codes, new Comparator(){
			public int compare(Object o1, Object o2){
				byte[] b1=(byte[])o1;
				byte[] b2=(byte[])o2;
				try{
					String s1=new String(b1,1,4);
					String s2=new String(b2,1,4);
					int n;
					if((n=s1.compareTo(s2))!=0) return n;
					if(b1[5]<b2[5]) return -1;
					if(b1[5]>b2[5]) return 1;
					s1=new String(b1,6,3);
					s2=new String(b2,6,3);
					return s1.compareTo(s2);
				}
				catch(Exception ex){
					return 0;
				}
			}
		});
	}

	/*	"00000A" から "00000Y" までの手続きコード一覧
	*/
	public static byte[][] getSyomonPropCodes(){
		// Builds the bounds "00000A" and "00000Y", which listCodes receives as its first and
		// second argument.
		byte[] code1=new byte[6];
		byte[] code2=new byte[6];
		for(int i=0; i<5; i++){
			code1[i]='0';
			code2[i]='0';
		}
		code1[5]='A';
		code2[5]='Y';
		
		return listCodes(code1, code2);
	}

	/*	解答見出しの手続きコードのリスト
	*/
	public static byte[][] getKaiTitleCodes(){
		byte[] code=new byte[5];
		code[0]=code[1]=CD_WILD;
		code[4]=code[3]=code[2]='0';
		return listMatchCodes(code);
	}
	
	/*	ページ見出しの手続きコードのリスト
	*/
	public static byte[][] getPageTitleCodes(){
		byte[] code=new byte[5];
		// The first two positions are fixed to '0' and the last three are CD_WILD;
		// getPageTitleCode below fills those three with a page number instead.
		code[1]=code[0]='0';
		code[4]=code[3]=code[2]=CD_WILD;
		return listMatchCodes(code);
	}
	
	/*	ページ番号から
		ページ見出しの手続きコードを得る
	*/
	public static byte[] getPageTitleCode(int page){
		byte[] code=new byte[5];
		code[1]=code[0]='0';
		// Page 12 yields "00012"; pages above 999 lose their higher digits, because int2code keeps
		// only three.
		int2code(code, page, 2, 3);
		return code;
	}

	/*	'K' で始まる見出しの手続きコードのリスト
	*/
	public static byte[][] getKouTitleCodesHen(){
		byte[] code=new byte[2];
		code[0]='K';
		code[1]=CD_WILD;
		return listMatchCodes(code);
	}
	
	/**
	 * The Hen, Dai, Tyu and Syo lookups form a chain: each copies the prefix of a code from the
	 * level above (2, 4, then 6 bytes) and appends two CD_WILD positions, so the parent code must
	 * be at least that long.
	 */
	public static byte[][] getKouTitleCodesDai(byte[] hCode){
		byte[] code=new byte[4];
		code[0]=hCode[0];
		code[1]=hCode[1];
		code[2]=code[3]=CD_WILD;
		return listMatchCodes(code);
	}
	public static byte[][] getKouTitleCodesTyu(byte[] dCode){
		byte[] code=new byte[6];
		code[0]=dCode[0];
		code[1]=dCode[1];
		code[2]=dCode[2];
		code[3]=dCode[3];
		code[4]=code[5]=CD_WILD;
		return listMatchCodes(code);
	}
	public static byte[][] getKouTitleCodesSyo(byte[] tCode){
		byte[] code=new byte[8];
		code[0]=tCode[0];
		code[1]=tCode[1];
		code[2]=tCode[2];
		code[3]=tCode[3];
		code[4]=tCode[4];
		code[5]=tCode[5];
		code[6]=code[7]=CD_WILD;
		return listMatchCodes(code);
	}
	
	/*	先頭2桁が一致する8桁の
		見出しの手続きコードのリスト
	*/
	public static byte[][] getKouTitleCodes(byte[] groupKey){
		byte[] code=new byte[8];
		code[0]=groupKey[0];
		code[1]=groupKey[1];
		code[7]=code[6]=code[5]=code[4]=code[3]=code[2]=CD_WILD;
		return listMatchCodes(code);
	}
	
	/*	問題の手続きコードのリスト
	*/
	public static byte[][] getMondai(byte[] kCode){
		// All three overloads build a nine-position pattern: kCode supplies positions 0..1, pCode
		// optionally 2..4, tCode optionally position 5, and CD_WILD fills the rest.
		byte[] code=new byte[9];
		code[0]=kCode[0];
		code[1]=kCode[1];
		for(int i=2; i<9; i++) code[i]=CD_WILD;
		return listMatchCodes(code);
	}
	public static byte[][] getMondai(byte[] kCode, byte[] pCode){
		byte[] code=new byte[9];
		code[0]=kCode[0];
		code[1]=kCode[1];
		code[2]=pCode[0];
		code[3]=pCode[1];
		code[4]=pCode[2];
		for(int i=5; i<9; i++) code[i]=CD_WILD;
		return listMatchCodes(code);
	}
	public static byte[][] getMondai(byte[] kCode, byte[] pCode, byte[] tCode){
		byte[] code=new byte[9];
		code[0]=kCode[0];
		code[1]=kCode[1];
		code[2]=pCode[0];
		code[3]=pCode[1];
		code[4]=pCode[2];
		code[5]=tCode[0];
		for(int i=6; i<9; i++) code[i]=CD_WILD;
		return listMatchCodes(code);
	}
	
	/*	すべての大問の手続きコードリスト
	*/
	public static byte[][] getDaimon(){
		byte[] code=new byte[9];
		for(int i=0; i<9; i++) code[i]=CD_WILD;
		// Keeps a code only if it is longer than five, does not start with 'R' or with "00", and
		// has a digit or 'Z'/'z' at index 5. So '3' at that index passes and 'A' does not.
		byte[][] codes=listMatchCodes(code);
		Vector v=new Vector();
		for(int i=0; i<codes.length; i++){
			if(codes[i].length>5 &&
				codes[i][0]!='R' &&
				(codes[i][0]!='0'||codes[i][1]!='0')){
				byte b=codes[i][5];
				if((b>='0'&&b<='9') || b=='Z' || b=='z') v.add(codes[i]);
			}
		}
		// The Vector is copied into an array of exactly its size; when nothing passes the filter,
		// the result is a zero-length array.
		codes=new byte[v.size()][];
		v.toArray(codes);
		return codes;
	}
	
	/*	ある解答の大問の手続きコードリスト
	*/
	public static byte[][] getDaimon(byte[] kCode){
		byte[][] codes=getMondai(kCode);
		Vector v=new Vector();
		for(int i=0; i<codes.length; i++){
			if(codes[i].length>5){
				byte b=codes[i][5];
				if((b>='0'&&b<='9') || b=='Z' || b=='z') v.add(codes[i]);
			}
		}
		codes=new byte[v.size()][];
		v.toArray(codes);
		return codes;
	}
	/*	ある解答の小問の手続きコードリスト
	*/
	public static byte[][] getSyomon(byte[] kCode){
		// Takes the same candidates as getDaimon(kCode) but keeps the other letter range, A..Y or
		// a..y, at index 5. This leaves 'Z'/'z' codes on the getDaimon side.
		byte[][] codes=getMondai(kCode);
		Vector v=new Vector();
		for(int i=0; i<codes.length; i++){
			if(codes[i].length>5){
				byte b=codes[i][5];
				if((b>='A'&&b<='Y') || (b>='a'&&b<='y')) v.add(codes[i]);
			}
		}
		codes=new byte[v.size()][];
		v.toArray(codes);
		return codes;
	}

	/*	'R' で始まるすべての
		手続きコードのリスト
	*/
	public static byte[][] getRuidai(){
		byte[] code=new byte[9];
		code[0]='R';
		for(int i=1; i<9; i++) code[i]=CD_WILD;
		return listMatchCodes(code);
	}
	/*	先頭5桁が一致する
		手続きコードのリスト
	*/
	public static byte[][] getRuidai(byte[] bCode){
		// Only the first five bytes of bCode are copied, so it must be at least that long.
		byte[] code=new byte[9];
		for(int i=0; i<5; i++) code[i]=bCode[i];
		for(int i=5; i<9; i++) code[i]=CD_WILD;
		return listMatchCodes(code);
	}
	/*	'R' の見出し (6桁目が 'A') の
		手続きコードのリスト
	*/
	public static byte[][] getRuiTitleCodes(){
		byte[] code=new byte[6];
		code[0]='R';
		code[1]=code[2]=code[3]=code[4]=CD_WILD;
		code[5]='A';
		return listMatchCodes(code);
	}
	/*	'R' の5桁の見出しの
		手続きコードのリスト
	*/
	public static byte[][] getPDFRuiTitleCodes(){
		byte[] code=new byte[5];
		code[0]='R';
		code[1]=code[2]=code[3]=code[4]=CD_WILD;
		return listMatchCodes(code);
	}
	/*	'R' の見出しの手続きコードのリスト
		(6桁目が 'A' のものと CD_INVALID のもの)
	*/
	public static byte[][] getAllRuiTitleCodes(){
		byte[] code=new byte[6];
		byte[][] codes1;
		byte[][] codes2;
		code[0]='R';
		code[1]=code[2]=code[3]=code[4]=CD_WILD;
		code[5]='A';
		codes1=listMatchCodes(code);
		// The same array is reused by overwriting position 5 after the first query, and the 'A'
		// matches come first in the combined result.
		code[5]=CD_INVALID;
		codes2=listMatchCodes(code);
		
		byte[][] codes=new byte[codes1.length+codes2.length][];
		int c=0;
		for(int i=0; i<codes1.length; i++) codes[c++]=codes1[i];
		for(int i=0; i<codes2.length; i++) codes[c++]=codes2[i];
		return codes;
	}
	public static boolean isBitmapRui(byte[] rCode){
		// Returns true only for a code of at least six bytes with 'A' at index 5, the same group
		// that heads getAllRuiTitleCodes.
		if(rCode==null || rCode.length<6 || rCode[5]!='A') return false;
		return true;
	}

	/*	'Y' の見出し (6桁目が 'A') の
		手続きコードのリスト
	*/
	public static byte[][] getYoutenCodes(){
		byte[] code=new byte[6];
		code[0]='Y';
		code[1]=code[2]=code[3]=code[4]=CD_WILD;
		code[5]='A';
		return listMatchCodes(code);
	}
	/*	'Y' の見出しの手続きコードのリスト
		(6桁目は 0 のまま)
	*/
	public static byte[][] getPDFYoutenCodes(){
		// Position 5 keeps the array's default zero byte, unlike getYoutenCodes, which sets 'A'
		// there.
		byte[] code=new byte[6];
		code[0]='Y';
		code[1]=code[2]=code[3]=code[4]=CD_WILD;
		return listMatchCodes(code);
	}
	/*	'Y' の見出しの手続きコードのリスト
		(6桁目が 'A' のものと CD_INVALID のもの)
	*/
	public static byte[][] getAllYoutenCodes(){
		byte[] code=new byte[6];
		byte[][] codes1;
		byte[][] codes2;
		code[0]='Y';
		code[1]=code[2]=code[3]=code[4]=CD_WILD;
		code[5]='A';
		codes1=listMatchCodes(code);
		code[5]=CD_INVALID;
		codes2=listMatchCodes(code);
		
		byte[][] codes=new byte[codes1.length+codes2.length][];
		int c=0;
		for(int i=0; i<codes1.length; i++) codes[c++]=codes1[i];
		for(int i=0; i<codes2.length; i++) codes[c++]=codes2[i];
		return codes;
	}
	
	/*	データベース内に識別番号のあるデータが
		あるかどうかがわかります
	*/
	public static boolean hasSikibetu(){
		byte[] code=new byte[2];
		// The pattern is a space followed by '0', the same prefix getMondaiByBangou puts before an
		// identification number.
		code[0]=' ';
		code[1]='0';
		byte[][] codes=listMatchCodes(code);
		if(codes==null || codes.length<=0) return false;
		return true;
	}
	
	/*	識別番号を用いて
		その手続きコードを見つけます
	*/
	public static byte[] getMondaiByBangou(String sikibetuNum){
		// For "123" the pattern becomes " 0123", encoded with the platform default charset. Only
		// the first matching code is used. Null is returned when nothing matches, the record is
		// missing, or it has no FT_RECORD string.
		sikibetuNum=" 0"+sikibetuNum;
		byte[] matchCode=sikibetuNum.getBytes();
		byte[][] codes=listMatchCodes(matchCode);
		if(codes==null || codes.length<=0) return null;
		DataRecord r=getRecord(codes[0]);
		if(r==null) return null;
		String s=r.getString(FieldTag.FT_RECORD);
		if(s==null) return null;
		return s.getBytes();
	}
	
	/*	引数用コードの見出しがあるかを調べます
	*/
	public static boolean hasTitle(byte[] code){
		DataRecord r=getRecord(code);
		// A missing record counts as having a title; false comes only from an existing record
		// whose FT_ZENMENKA value is 1.
		if(r!=null && r.getInt(FieldTag.FT_ZENMENKA)==1)	return false;
		return true;
	}
	
	
	public static void setDisplayBmp(){
			setDisplayBmp(0);
	}
	/**
	 * print selects getPrintBmp and false selects getDisplayBmp; getBmpDim and both getBmpData
	 * methods make the same choice.
	 */
	public static int getBmpIndex(boolean print, String name){
		Bmp bmp;
		if(!print) bmp=getDisplayBmp();
		else bmp=getPrintBmp();
		return bmp.getBmpIndex(name);
	}
	public static Dimension getBmpDim(boolean print, int ix){
		Bmp bmp;
		if(!print) bmp=getDisplayBmp();
		else bmp=getPrintBmp();
		
		return bmp.getBmpDim(ix, null);
	}
	public static byte[] getBmpData(boolean print, int ix, int w, int h){
		InputStream in;
		if(!print) in=getDisplayBmp().getBmpInputStream(ix);
		else in=getPrintBmp().getBmpInputStream(ix);
		// Each row holds one bit per pixel, padded to whole bytes. For example, w=10 and h=3 give
		// (10+7)/8=2 bytes per row and 6 bytes in all.
		int wbyte=(w+7)/8;
		byte[] bmpData=new byte[wbyte*h];

		try{
			int c=0;
			int r=0;
			// read may return fewer bytes than requested, so the loop repeats until the buffer is
			// full. If the stream ends early the remaining bytes stay zero, while an IOException
			// turns the result into null.
			while(c<bmpData.length){
				r=in.read(bmpData, c, bmpData.length-c);
				if(r<=0) break;
				c+=r;
			}
		}
		catch(IOException ex){
			bmpData=null;
		}
		
		return bmpData;
	}
	public static byte[] getBmpData(boolean print, int ix, int x, int y, int w, int h){
		int wbyte=(w+7)/8;
		byte[] bmpData=new byte[wbyte*h];
		
		Bmp bmp;
		if(!print) bmp=getDisplayBmp();
		else bmp=getPrintBmp();
		
		// Any negative result from getBitmapData returns null instead of the buffer, which uses
		// the same padded row size as above.
		if(bmp.getBitmapData(ix, bmpData, 0, x, y, w, h)<0) bmpData=null;

		return bmpData;
	}

	/*	文字列の改行を
		スペースに置換し、前後の
		スペースを削除します
	*/
	public static String trim(String s){
		if(s!=null){
			// Newlines become spaces before trimming, so "a\nb\n" becomes "a b". Null is returned
			// unchanged.
			s=s.replace('\n', ' ');
			s=s.trim();
		}
		return s;
	}
}
