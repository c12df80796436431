/*
 * A public-field record of one transfer's id, path, byte progress, status, speed and last-modified
 * value, with toString formatting every field in brackets.
 */
package com.galdarix.homecloud.transmission;

public class TransItem {
    /**
     * Boxed Long, so it may be null; toString then prints "null".
     */
    public Long id;
    public String path;
    public long currentBytes;
    public long totalBytes;
    public int status;
    public long speed;
    public long lastMod;
    
    @Override
    public String toString() {
        return "[id : " + id + "] " + 
               "[path : " + path + "] " + 
               "[currentBytes : " + currentBytes + "] " +
               "[totalBytes : " + totalBytes + "] " +
               "[status : " + status + "] " +
               "[speed : " + speed + "] " +
               "[lastMod : " + lastMod + "]";
        
    }
}
