package com.smile.sound;

/**
 * Audio format record: sampling rate, channels, type and format code. Two records are equal when
 * the four values are, whatever their class, so a copy of a known format keeps its names.
 */
public class audioFormat
{
 private int srate;
 private int chans;
 private int type;
 private int format;

 public audioFormat(int srate,int chans,int type,int format)
 {
  this.srate = srate;
  this.chans = chans;
  this.type = type;
  this.format = format;
 }

 public int getSRate()
 {
   return srate;
 }

 public int getChans()
 {
   return chans;
 }

 public int getType()
 {
   return type;
 }

 public int getFormat()
 {
   return format;
 }

 /**
  * Name of a format no subclass knows: "format/srate/chans", e.g. "7/16000/1".
  */
 public String getName()
 {
   return format + "/" + srate + "/" + chans;
 }

 public boolean equals(Object o)
 {
   if (!(o instanceof audioFormat))
     return false;
   audioFormat f = (audioFormat)o;
   return f.srate == srate && f.chans == chans && f.type == type && f.format == format;
 }

 public int hashCode()
 {
   return ((srate * 31 + chans) * 31 + type) * 31 + format;
 }
}
