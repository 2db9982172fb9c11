/*
 * Static helpers for byte buffers and views: hex dumps and hex parsing, resizing and aligning byte
 * arrays, reading unsigned big- or little-endian integers, and small Android view and thread
 * utilities. The hex dump methods and the hex parser are inverses for well-formed input, so a
 * buffer dumped by getCode can be read back by getCode(String), which ignores the spaces.
 */
package utils;

import android.view.View;
import android.widget.EditText;

import com.google.android.material.textfield.TextInputLayout;

public class Utils {
    /**
     * Produces space-separated uppercase hex, e.g. {0x01, 0xAB} gives "01 AB", with no trailing
     * space.
     */
    public static String getCode(byte[] bS) {
        String s="";
        if ((bS==null)||(bS.length==0)) return s;
        int i;
        for (i=0;i<bS.length-1;i++) s+= String.format("%02X ",bS[i]);
        s+= String.format("%02X",bS[i]);
        return s;
    }
    /**
     * Puts three spaces after every lb bytes, e.g. lb=2 on {1,2,3} gives "01 02   03"; j counts
     * the bytes in the current group.
     */
    public static String getCode(byte[] bS, int lb) {
        String s="";
        if ((bS==null)||(bS.length==0)) return s;
        int i,j;
        for (i=0,j=1;i<bS.length-1;i++) {
            j++;
            if (j==(lb+1)) {
                s+= String.format("%02X   ",bS[i]);
                j=1;
            } else s+= String.format("%02X ",bS[i]);
        }
        s+= String.format("%02X",bS[i]);
        return s;
    }
    public static String strv(EditText et) {
        String S=null;
        // Returns null rather than an empty string when the field has no text.
        if (et.getText()!=null) S=et.getText().toString();
        return S;
    }

    /**
     * An empty array counts as all zeros.
     */
    public static boolean isFilledWithZeros(byte[] array) {
         for (byte b : array) {
             if (b != 0) {
                 return false;
             }
         }
         return true;
    }

    /**
     * Calls setTextSize(float) by reflection so any view type with that method works; a failing
     * view is logged and the rest are still processed.
     */
    public static void setTextSize(float size, View ... views) {
        for(View v : views) {
            if (v instanceof TextInputLayout)
                continue;
            try {
                v.getClass().getMethod("setTextSize", float.class).invoke(v, size);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Null or empty input yields a single zero byte rather than an empty array.
     */
    public static byte [] getCode(String s) {
        if ((s==null)||((s!=null)&&(s.isEmpty())))
        {
           byte [] ba = new byte[1];  ba[0]=0;  return ba;
        }
        s=s.replaceAll(" ","");
        String S;
        // An odd digit count gets a leading zero, so "ABC" parses as {0x0A, 0xBC}.
        if ((s.length()%2)>0) S="0"+s; else S=s;
        byte [] ba = new byte[S.length()/2];
        int i,j,k;
        for (i=0, j=0;(i<S.length()) && (j < ba.length); ){
            k=0;
            try {
                k=Integer.parseInt(S.substring(i,i+2),16);
            }
            catch (Exception ex){};
            // A pair that is not valid hex leaves k at 0 and stores a zero byte.
            ba[j]=(byte)k;
            i+=2;  j++;
        }
        return ba;
    }
    public static boolean isEqual(byte[] b1, byte[] b2)
    {
        // Null and empty arrays count as equal to each other.
        if (((b1 == null) || (b1 != null && b1.length == 0)) &&
                ((b2 == null) || (b2 != null && b2.length == 0)))
            return true;
        if ((b1 == null) || (b2 == null)) return false;
        if (b1.length != b2.length) return false;
        for (int i = 0; i < b1.length; i++)
            if (b1[i] != b2[i])
                return false;
        return true;
    }
    public static byte [] setLength(byte [] b1,int length) {
        byte [] bS;
        // When the length already matches, the same array instance is returned; otherwise bytes
        // are kept from the start and the end is truncated or zero-padded.
        if (b1.length==length) bS=b1; else {
            bS=new byte[length];
            for (int i=0;i<b1.length; i++) if (i<length) bS[i]=b1[i];
        }
        return bS;
    }
    /**
     * Right-aligns into a new array: {1,2} to length 4 gives {0,0,1,2}, and {1,2,3} to length 2
     * keeps the last bytes {2,3}.
     */
    public static byte [] setNormalize(byte [] b1,int length) {
        byte [] bS=new byte[length];
        if (b1.length==length) {
            for (int i=0; i<b1.length; i++) if (i<length) bS[i]=b1[i];
        }
        else
        if (b1.length<length) {
            for (int i=length-1, j=b1.length-1; j>=0; j--,i--) {
              bS[i]=b1[j];
            }
        }
        else {
            for (int i=b1.length-1, j=length-1; j>=0; j--,i--) {
                bS[j]=b1[i];
            }
        }
        return bS;
    }
    public static byte[] trim(byte[] bS) {
        byte [] bSR;  int i;
        // Finds the last nonzero byte; if every byte is zero, i ends at -1 and the result is
        // empty.
        for(i=bS.length-1;i>=0;i--) {
            if (bS[i]!=0) break;
        }
        bSR=new byte[i+1];
        for(i=0;i<bSR.length;i++) {
            bSR[i]=bS[i];
        }
        return bSR;
    }

    /**
     * Builds a hex-style placeholder with n groups, e.g. n=3 gives "XX XX XX"; zero or negative n
     * gives "".
     */
    public static String getMask(int n) {
        String s="";
        if (n>0) {
            int i=0;
            for (i=0;i<(n - 1); i++) s += "XX ";
            s+="XX";
        }
        return s;
    }

    /**
     * With fixWriting, a letter after a space, '-' or '.' is upper-cased and the rest lower-cased, e.g.
     * "MAIN st" gives "Main St".
     */
    public static String getStreetName(String s, boolean fixWriting) {
        String cut = s.trim();
        StringBuilder sb = new StringBuilder(cut);

        if (fixWriting) {
            boolean isFirstLetterInWord = true;
            for (int i = 0; i < sb.length(); i++) {
                if (sb.charAt(i) == ' ' || sb.charAt(i) == '-' || sb.charAt(i) == '.') {
                    isFirstLetterInWord = true;
                } else {
                    if (isFirstLetterInWord) {
                        sb.setCharAt(i, Character.toUpperCase(sb.charAt(i)));
                    } else {
                        if (Character.isUpperCase(sb.charAt(i))) {
                            sb.setCharAt(i, Character.toLowerCase(sb.charAt(i)));
                        }
                    }
                    isFirstLetterInWord = false;
                }
            }
        }
        return sb.toString();
    }

    public static long byteAsULong(byte b){
        // Masking with a long avoids sign extension, so byte 0xFF becomes 255 and not -1.
        return b & 0xFFL;
    }

    public static long getUInt32(byte[] byteRep) {
        // Arrays shorter than four bytes give 0; extra bytes past the fourth are ignored.
        if (byteRep.length < 4) return 0;
        // Reads bytes 0..3 as big-endian, e.g. {0x01,0x02,0x03,0x04} gives 0x01020304.
        return (byteAsULong(byteRep[3]) |
                (byteAsULong(byteRep[2]) << 8) |
                (byteAsULong(byteRep[1]) << 16) |
                (byteAsULong(byteRep[0]) << 24));
    }

    public static int getUInt16(byte hi, byte lo) {
        return ((0xff & hi) << 8 | (0xff & lo));
    }

    public static int getUInt16LF(byte lo, byte hi) {
        // Little-endian pair, e.g. lo=0x34, hi=0x12 gives 0x1234.
        return ((0xff & lo) | (0xff & hi) << 8);
    }

    public static int toUnsignedInt(byte b) {
        return b & 0xFF;
    }

    public static void sleep(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException ex) {
            // Restores the interrupt flag so callers can still see that the thread was
            // interrupted.
            Thread.currentThread().interrupt();
        } catch (Exception ex){};
    }
}
