/*
 * Converts between single-byte text in the CP1251 code page and Java chars, and builds display
 * strings from raw byte buffers, putting a period in place of control or unmappable values.
 */
package utils;

public class CodePageUtils {
    public enum CodePage {
        UTF8,
        CP1251
    };
    public static char CP1251toUTF8(int i) {
        // Bytes 0x80 to 0xBF fall outside both handled ranges and become a period.
        char res=0x2e;
        if ((i>=0x20)&&(i<=0x7e)) return (char) i; else
        if ((i<0xc0)||(i>0xff)) res=0x2e; else {
                // Index i-0xC0 maps byte 0xC0 to the first letter and byte 0xFF to the last of the
                // 64 letters.
                String Alph="АБВГДЕЖЗИЙКЛМНОПРСТУФХЦЧШЩЪЫЬЭЮЯабвгдежзийклмнопрстуфхцчшщъыьэюя";
                res = Alph.charAt(i-0xc0);
            }
        return res;
    }
    public static CharSequence getString(byte[] bS,CodePage cp,boolean trim) {
        String s="";
        int i;

        if (cp==CodePage.UTF8) {
            // Decodes with the platform default charset; the trim flag has no effect on this
            // branch.
            char[] cS= new String(bS).toCharArray();
            for (i=0;i<cS.length;i++) {
               if ((cS[i])<0x20) cS[i]=0x2e;
            }
            s=new String(cS);
        } else
        if (cp==CodePage.CP1251) {
            for (i=0;i<bS.length;i++) {
                // With trim, a zero byte ends the string, as in a C-style terminator.
                if ((bS[i]==0)&&(trim)) break;
                s+=CP1251toUTF8(bS[i] & 0xff);
            }
        }
        return s;
    }
    public static int UTF8toCP1251(char c) {
        int res;

        res=c;
        if ((res<0x20)||(res>0x7e)) {
            // Maps U+0410..U+044F to 0xC0..0xFF, e.g. 0x410 gives 0xC0. Other characters are
            // returned unchanged.
            if ((res>=0x410)&&(res<=0x44f)) {
               res+=0xc0;  res-=0x410;
            }
        }
        return res;
    }
}
