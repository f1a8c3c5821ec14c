/*
 * Builds a random string of the given length where each character is a letter or a digit with
 * equal odds, letters being equally likely upper or lower case; a length of zero or less gives an
 * empty string.
 */
package app.util;

import java.util.Random;

public abstract class RandomUtils {
    public static String randomString(int length){
        StringBuffer sb = new StringBuffer();
        Random r = new Random();
        for(int i=0;i<length;i++){
            if(r.nextInt(2)%2==0){
                sb.append((char) (((r.nextInt(2)%2==0)?65:97) + r.nextInt(26)));
            }else{
                sb.append(String.valueOf(r.nextInt(10)));
            }
        }
        return sb.toString();
    }
}
