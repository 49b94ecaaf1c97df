/*
 * Tag numbers for record fields, one name per value from 0x01 to 0x29 in unbroken order with no
 * repeats. Every value fits in one byte, which matters because DataRecord compares a tag against
 * single bytes of a record's field table.
 */
package jp.co.valrozo.trepwin;

public interface FieldTag {

  public static final int
    FT_KZTITLE  = 0x01,
    FT_KZTITLES = 0x02,
    FT_KMSITEI  = 0x03,
    FT_PGSITEI  = 0x04,
    FT_NANIDOG  = 0x05,
    FT_KEISIKIG = 0x06,
    FT_NAIYOUG  = 0x07,
    FT_DAISETUM = 0x08,
    FT_MONDANSU = 0x09,
    FT_KAIDANSU = 0x0a,
    FT_HAITEN   = 0x0b,
    FT_TITLE    = 0x0c,
    FT_STITLE   = 0x0d,
    FT_TANGENM  = 0x0e,
    FT_PRINTG   = 0x0f,
    FT_MONDAI   = 0x10,
    FT_KAITOU   = 0x11,
    FT_RUIDAIN  = 0x12,
    FT_SIKIBETU = 0x13,
    FT_SYOUKAI  = 0x14,
    FT_PRINTPG  = 0x15,
    FT_KSHAITEN = 0x16,
    FT_PRHAITEN = 0x17,
    FT_NANIDO   = 0x18,
    FT_NAIYOUKB = 0x19,
    FT_KEISIKIKB= 0x1a,
    FT_YOUTENN  = 0x1b,
    FT_SKBTITLE = 0x1c,
    FT_KMTITLE  = 0x1d,
    FT_RUITITLE = 0x1e,
    FT_SETUMEI  = 0x1f,
    FT_RUIMON   = 0x20,
    FT_RUIKAI   = 0x21,
    FT_YOUTITLE = 0x22,
    FT_YOUNAME  = 0x23,
    FT_ZENMENKA = 0x24,
    FT_RECORD   = 0x25,
    FT_KUMIDIR  = 0x26,
    FT_ENCCODE  = 0x27,
    FT_PAGEKOMOKU = 0x28,
    FT_NUM      = 0x29;
}
