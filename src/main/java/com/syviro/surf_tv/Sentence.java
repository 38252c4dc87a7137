/*
 * Stores a spoken phrase as per-word CRC32 checksums and lengths, plus a number built from its
 * trailing digit words, and tests text against that phrase. Init must run before Search or
 * IsChannelNumber give results; Clear turns searching off by zeroing the word count.
 */
package com.syviro.surf_tv;

import java.util.zip.CRC32;
import java.util.zip.Checksum;

public class Sentence {
    long checksums[];
    int lens[];
    int number;
    int numberWords;

    /**
     * Returns the digit value of a one-character string "0"–"9", or -1 for anything else.
     */
    public int FindMatchingInt(String str) {
        int ret = -1;
        String words[] = new String[]{"0", "1", "2", "3", "4", "5", "6", "7", "8", "9"};
        int i;

        for (i = 0; i < words.length; i++) {
            if (str.equals(words[i])) {
                ret = i;
                break;
            }
        }
        return ret;
    }

    void Init(String[] words)
    {
        numberWords = words.length;
        checksums = new long[words.length];
        lens = new int[words.length];
        number = 0;
        int k = 0, i = 0, j = 0;

        // Words are read right to left, with i as the place value. A non-digit resets both number
        // and i, so only trailing all-digit words survive: "channel 7" gives 7 and "7 news" gives
        // 0. Digits carry across words: "12 34" gives 3412.
        i = 1;
        for ( k = 0; k < words.length ; k++) {
            String txt = words[k].toLowerCase();
            for (j = txt.length() ; j > 0 ; j--) {
                int val = FindMatchingInt(txt.substring(j-1, j));

                if ((val) >= 0)
                    number += (val) * i;
                else {
                    number = 0;
                    i = 1;
                    break;
                }
                i *= 10;
            }

            // Each lowercase word's length and CRC32 are kept for later comparison; getBytes uses
            // the platform default charset.
            lens[k] = txt.length();
            Checksum sum = new CRC32();
            byte[] bytes = txt.getBytes();
            sum.update(bytes,0,bytes.length);
            checksums[k] = sum.getValue();
        }
    }

    void Clear() {
        numberWords = 0;
    }

    boolean searchIsOn() { return numberWords != 0;  }

    // return 0 if not number
    int IsChannelNumber() { return number; }

    // check if any word match our phrase
    boolean Search(String category) {
        // Text words are compared with the stored words by length first, and then by the CRC32 of
        // their lowercase form. An equal checksum counts as a match, so the comparison ignores
        // case. It returns true on the first hit and false once numberWords is zero.
        String[] name = category.split("\\s+");
        int i,j;

        for (j = 0 ;j < name.length; j++) {
            String s = name[j];
            for (i = 0; i < numberWords; i++) {
                long l = 0;
                if (s.length() == lens[i]) {
                    s = s.toLowerCase();
                    Checksum sum = new CRC32();
                    byte[] bytes = s.getBytes();
                    sum.update(bytes, 0, bytes.length);
                    l = sum.getValue();
                    if (l == checksums[i])
                        return true;
                }
            }
        }

        return false;
    }
}
