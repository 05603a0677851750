/*
 * Maps each name to a fixed int identifier in the Android resource-id format, so other code can
 * refer to a raw resource by field rather than by literal number. All 506 fields share the upper
 * half 0x7f0e. Their lower halves run from 0x0000 to 0x01f9 with no gap or repeat, assigned in the
 * ASCII sort order of the field names. The class holds no state and has no methods; callers only
 * read the constants. Because each field is a compile-time constant, javac copies its value into
 * every class that uses it, so a changed value here reaches a caller only when that caller is
 * recompiled.
 */
package com.elvator.toolbox;

/**
 * Final, and its only constructor is private, so it can be neither subclassed nor instantiated;
 * the $ is a legal character in a Java class name, and callers reference the class as R$raw.
 */
public final class R$raw {
    /**
     * alert takes entry 0x0000, the lowest low half, and each later field adds one, so a field's
     * low half equals the number of fields declared before it; for example, badd at 0x0002 has two
     * fields before it.
     */
    public static final int alert=0x7f0e0000;
    /**
     * b1 sorts before badd because the character '1' (0x31) is below 'a' (0x61) in ASCII, and the
     * ids follow that character order rather than any numeric reading of a suffix.
     */
    public static final int b1=0x7f0e0001;
    public static final int badd=0x7f0e0002;
    public static final int baojing1=0x7f0e0003;
    public static final int baojing2=0x7f0e0004;
    public static final int bbaojing1=0x7f0e0005;
    public static final int bbaojing2=0x7f0e0006;
    public static final int bbaozi=0x7f0e0007;
    public static final int bbieshi=0x7f0e0008;
    public static final int bbuyao01=0x7f0e0009;
    public static final int bbuyao02=0x7f0e000a;
    public static final int bbuyao03=0x7f0e000b;
    public static final int bbuyao04=0x7f0e000c;
    public static final int bbuyao1=0x7f0e000d;
    public static final int bbuyao2=0x7f0e000e;
    public static final int bbuyao3=0x7f0e000f;
    public static final int bbuyao4=0x7f0e0010;
    public static final int bcall2=0x7f0e0011;
    public static final int bdai=0x7f0e0012;
    public static final int bdawang=0x7f0e0013;
    public static final int bdizhu=0x7f0e0014;
    public static final int bdouble1=0x7f0e0015;
    /**
     * Numeric suffixes sort as text: bdouble1 is 0x0015, then bdouble10 at 0x0016 comes before
     * bdouble2 at 0x0017, so adding one to a suffix does not add one to the id.
     */
    public static final int bdouble10=0x7f0e0016;
    public static final int bdouble2=0x7f0e0017;
    public static final int bdouble3=0x7f0e0018;
    public static final int bdouble4=0x7f0e0019;
    public static final int bdouble5=0x7f0e001a;
    public static final int bdouble6=0x7f0e001b;
    public static final int bdouble7=0x7f0e001c;
    public static final int bdouble8=0x7f0e001d;
    public static final int bdouble9=0x7f0e001e;
    /**
     * The letter suffixes j, k and q follow all digit suffixes because letters sort after digits;
     * code that wants these ids must name the field rather than do arithmetic from bdouble9.
     */
    public static final int bdoublej=0x7f0e001f;
    public static final int bdoublek=0x7f0e0020;
    public static final int bdoubleq=0x7f0e0021;
    public static final int bduijia=0x7f0e0022;
    public static final int bduizi=0x7f0e0023;
    public static final int bfangpian=0x7f0e0024;
    public static final int bfeiji=0x7f0e0025;
    public static final int bfeiji01=0x7f0e0026;
    /**
     * bgmusic sits between bfeiji01 and bheitao only because 'g' falls between 'f' and 'h'; the
     * b-prefixed names are held together by nothing in the ids except sort order.
     */
    public static final int bgmusic=0x7f0e0027;
    public static final int bheitao=0x7f0e0028;
    public static final int bhongtao=0x7f0e0029;
    public static final int bhostcards=0x7f0e002a;
    public static final int bjinhua=0x7f0e002b;
    public static final int bliandui=0x7f0e002c;
    public static final int bliandui01=0x7f0e002d;
    public static final int blook=0x7f0e002e;
    public static final int bloss=0x7f0e002f;
    public static final int bmeihua=0x7f0e0030;
    /**
     * booknote at 0x0031 lands inside the b-prefixed run because 'o' sorts after 'm' and before
     * 'p', so walking ids from bbaojing1 up to bzhadan5 would also visit booknote and bgmusic.
     */
    public static final int booknote=0x7f0e0031;
    public static final int bpk=0x7f0e0032;
    public static final int bpuke1=0x7f0e0033;
    public static final int bpuke10=0x7f0e0034;
    public static final int bpuke2=0x7f0e0035;
    public static final int bpuke3=0x7f0e0036;
    public static final int bpuke4=0x7f0e0037;
    public static final int bpuke5=0x7f0e0038;
    public static final int bpuke6=0x7f0e0039;
    public static final int bpuke7=0x7f0e003a;
    public static final int bpuke8=0x7f0e003b;
    public static final int bpuke9=0x7f0e003c;
    public static final int bpukej=0x7f0e003d;
    public static final int bpukek=0x7f0e003e;
    public static final int bpukeq=0x7f0e003f;
    public static final int bquit1=0x7f0e0040;
    public static final int bsanshun=0x7f0e0041;
    public static final int bsanshun01=0x7f0e0042;
    public static final int bsanzhang=0x7f0e0043;
    public static final int bshangjia=0x7f0e0044;
    public static final int bshunjin=0x7f0e0045;
    public static final int bshunzi=0x7f0e0046;
    public static final int bshunzi01=0x7f0e0047;
    public static final int bsizhang=0x7f0e0048;
    public static final int bwangzha01=0x7f0e0049;
    public static final int bwangzha02=0x7f0e004a;
    public static final int bwangzha03=0x7f0e004b;
    public static final int bwangzha1=0x7f0e004c;
    public static final int bwangzha2=0x7f0e004d;
    public static final int bwangzha3=0x7f0e004e;
    public static final int bxiajia=0x7f0e004f;
    public static final int bxiaowang=0x7f0e0050;
    public static final int bzapai=0x7f0e0051;
    public static final int bzhadan01=0x7f0e0052;
    public static final int bzhadan02=0x7f0e0053;
    public static final int bzhadan03=0x7f0e0054;
    public static final int bzhadan04=0x7f0e0055;
    public static final int bzhadan05=0x7f0e0056;
    public static final int bzhadan1=0x7f0e0057;
    public static final int bzhadan2=0x7f0e0058;
    public static final int bzhadan3=0x7f0e0059;
    public static final int bzhadan4=0x7f0e005a;
    public static final int bzhadan5=0x7f0e005b;
    /**
     * c1 through c9 together with c10 occupy ten consecutive ids, 0x005c to 0x0065, with c10
     * second at 0x005d; c2 is therefore 0x005e, so the id for digit n is not 0x005c plus n minus
     * one once n is 2 or more.
     */
    public static final int c1=0x7f0e005c;
    public static final int c10=0x7f0e005d;
    public static final int c2=0x7f0e005e;
    public static final int c3=0x7f0e005f;
    public static final int c4=0x7f0e0060;
    public static final int c5=0x7f0e0061;
    public static final int c6=0x7f0e0062;
    public static final int c7=0x7f0e0063;
    public static final int c8=0x7f0e0064;
    public static final int c9=0x7f0e0065;
    /**
     * calllord at 0x0066 lies between the c-digit run and the chat run because 'a' sorts after the
     * digits and before 'h'.
     */
    public static final int calllord=0x7f0e0066;
    /**
     * chat1000 to chat1011 are twelve ids, 0x0067 to 0x0072; all their suffixes have four digits,
     * so text order matches numeric order here and chat1000 plus n lands on 0x0067 plus n for n
     * from 0 to 11, e.g. chat1011 is 0x0072.
     */
    public static final int chat1000=0x7f0e0067;
    public static final int chat1001=0x7f0e0068;
    public static final int chat1002=0x7f0e0069;
    public static final int chat1003=0x7f0e006a;
    public static final int chat1004=0x7f0e006b;
    public static final int chat1005=0x7f0e006c;
    public static final int chat1006=0x7f0e006d;
    public static final int chat1007=0x7f0e006e;
    public static final int chat1008=0x7f0e006f;
    public static final int chat1009=0x7f0e0070;
    public static final int chat1010=0x7f0e0071;
    public static final int chat1011=0x7f0e0072;
    public static final int check=0x7f0e0073;
    /**
     * countdown1 to countdown10 repeat the c-digit layout: ten ids from 0x0074 to 0x007d, with
     * countdown10 second at 0x0075 and countdown9 last at 0x007d.
     */
    public static final int countdown1=0x7f0e0074;
    public static final int countdown10=0x7f0e0075;
    public static final int countdown2=0x7f0e0076;
    public static final int countdown3=0x7f0e0077;
    public static final int countdown4=0x7f0e0078;
    public static final int countdown5=0x7f0e0079;
    public static final int countdown6=0x7f0e007a;
    public static final int countdown7=0x7f0e007b;
    public static final int countdown8=0x7f0e007c;
    public static final int countdown9=0x7f0e007d;
    /**
     * da and the ddzbj names are ordered by their second character, 'a' before 'd', which puts da
     * at 0x007e ahead of ddzbj1.
     */
    public static final int da=0x7f0e007e;
    public static final int ddzbj1=0x7f0e007f;
    public static final int ddzbj2=0x7f0e0080;
    public static final int ddzbj3=0x7f0e0081;
    /**
     * Names are compared one character at a time from the left, with underscores treated like any
     * other character, so dmeditor_helps follows ddzbj3 on its second letter alone.
     */
    public static final int dmeditor_helps=0x7f0e0082;
    public static final int downloadcomplete=0x7f0e0083;
    /**
     * Like every field here the value is only an identifier; nothing in this class says what the
     * resource holds or how a caller reads it.
     */
    public static final int eastmoneyhashtable=0x7f0e0084;
    public static final int eat=0x7f0e0085;
    public static final int exciting=0x7f0e0086;
    /**
     * g1 opens a g-prefixed run in which many names share a suffix with a b-prefixed name, such as
     * bbaojing1 and gbaojing1; the two runs are not the same set, since bduizi has no g
     * counterpart, so swapping b for g in a name may give a field that does not exist.
     */
    public static final int g1=0x7f0e0087;
    public static final int gadd=0x7f0e0088;
    /**
     * gamewin sits at 0x0089 between gadd and gbaojing1 because 'a' sorts before 'b', so names
     * without a b-prefixed twin are mixed into the g run.
     */
    public static final int gamewin=0x7f0e0089;
    public static final int gbaojing1=0x7f0e008a;
    public static final int gbaojing2=0x7f0e008b;
    public static final int gbaozi=0x7f0e008c;
    public static final int gbieshi=0x7f0e008d;
    public static final int gbuyao01=0x7f0e008e;
    public static final int gbuyao02=0x7f0e008f;
    public static final int gbuyao03=0x7f0e0090;
    public static final int gbuyao04=0x7f0e0091;
    public static final int gbuyao1=0x7f0e0092;
    public static final int gbuyao2=0x7f0e0093;
    public static final int gbuyao3=0x7f0e0094;
    public static final int gbuyao4=0x7f0e0095;
    public static final int gcall2=0x7f0e0096;
    public static final int gdai=0x7f0e0097;
    public static final int gdawang=0x7f0e0098;
    public static final int gdizhu=0x7f0e0099;
    public static final int gdouble1=0x7f0e009a;
    public static final int gdouble10=0x7f0e009b;
    public static final int gdouble2=0x7f0e009c;
    public static final int gdouble3=0x7f0e009d;
    public static final int gdouble4=0x7f0e009e;
    public static final int gdouble5=0x7f0e009f;
    public static final int gdouble6=0x7f0e00a0;
    public static final int gdouble7=0x7f0e00a1;
    public static final int gdouble8=0x7f0e00a2;
    public static final int gdouble9=0x7f0e00a3;
    public static final int gdoublej=0x7f0e00a4;
    public static final int gdoublek=0x7f0e00a5;
    public static final int gdoubleq=0x7f0e00a6;
    public static final int gduijia=0x7f0e00a7;
    /**
     * gestures at 0x00a8 is not one of the g-paired names; it and the absent gduizi cancel out,
     * which is why gfangpian at 0x00a9 still sits 0x0085 above bfangpian at 0x0024.
     */
    public static final int gestures=0x7f0e00a8;
    public static final int gfangpian=0x7f0e00a9;
    public static final int gfeiji=0x7f0e00aa;
    public static final int gfeiji01=0x7f0e00ab;
    /**
     * The b-to-g offset is 0x0085 for gbaojing1 (0x008a minus 0x0005) but 0x0084 for gheitao
     * (0x00ac minus 0x0028), because bgmusic has no g twin; no fixed offset turns one id into the
     * other.
     */
    public static final int gheitao=0x7f0e00ac;
    public static final int ghongtao=0x7f0e00ad;
    public static final int ghostcards=0x7f0e00ae;
    /**
     * givecard adds one entry to the g run, which restores the 0x0085 offset that bgmusic removed:
     * gjinhua is 0x00b0 and bjinhua is 0x002b.
     */
    public static final int givecard=0x7f0e00af;
    public static final int gjinhua=0x7f0e00b0;
    public static final int gliandui=0x7f0e00b1;
    public static final int gliandui01=0x7f0e00b2;
    public static final int glook=0x7f0e00b3;
    public static final int gloss=0x7f0e00b4;
    public static final int gmeihua=0x7f0e00b5;
    /**
     * go falls between gmeihua and gpk just as booknote falls between bmeihua and bpk, so the
     * offset stays 0x0085 up to gzhadan5 at 0x00e0 against bzhadan5 at 0x005b.
     */
    public static final int go=0x7f0e00b6;
    public static final int gpk=0x7f0e00b7;
    public static final int gpuke1=0x7f0e00b8;
    public static final int gpuke10=0x7f0e00b9;
    public static final int gpuke2=0x7f0e00ba;
    public static final int gpuke3=0x7f0e00bb;
    public static final int gpuke4=0x7f0e00bc;
    public static final int gpuke5=0x7f0e00bd;
    public static final int gpuke6=0x7f0e00be;
    public static final int gpuke7=0x7f0e00bf;
    public static final int gpuke8=0x7f0e00c0;
    public static final int gpuke9=0x7f0e00c1;
    public static final int gpukej=0x7f0e00c2;
    public static final int gpukek=0x7f0e00c3;
    public static final int gpukeq=0x7f0e00c4;
    public static final int gquit1=0x7f0e00c5;
    public static final int gsanshun=0x7f0e00c6;
    public static final int gsanshun01=0x7f0e00c7;
    public static final int gsanzhang=0x7f0e00c8;
    public static final int gshangjia=0x7f0e00c9;
    public static final int gshunjin=0x7f0e00ca;
    public static final int gshunzi=0x7f0e00cb;
    public static final int gshunzi01=0x7f0e00cc;
    public static final int gsizhang=0x7f0e00cd;
    public static final int gwangzha01=0x7f0e00ce;
    public static final int gwangzha02=0x7f0e00cf;
    public static final int gwangzha03=0x7f0e00d0;
    public static final int gwangzha1=0x7f0e00d1;
    public static final int gwangzha2=0x7f0e00d2;
    public static final int gwangzha3=0x7f0e00d3;
    public static final int gxiajia=0x7f0e00d4;
    public static final int gxiaowang=0x7f0e00d5;
    public static final int gzapai=0x7f0e00d6;
    public static final int gzhadan01=0x7f0e00d7;
    public static final int gzhadan02=0x7f0e00d8;
    public static final int gzhadan03=0x7f0e00d9;
    public static final int gzhadan04=0x7f0e00da;
    public static final int gzhadan05=0x7f0e00db;
    public static final int gzhadan1=0x7f0e00dc;
    public static final int gzhadan2=0x7f0e00dd;
    public static final int gzhadan3=0x7f0e00de;
    public static final int gzhadan4=0x7f0e00df;
    public static final int gzhadan5=0x7f0e00e0;
    /**
     * The ordering rule does not change for names with underscores or other shapes; input_effect
     * and line_switch follow the g run only because 'i' and 'l' come after 'g'.
     */
    public static final int input_effect=0x7f0e00e1;
    public static final int line_switch=0x7f0e00e2;
    /**
     * lose and loss are separate fields with adjacent ids, 0x00e3 and 0x00e4; a one-letter slip in
     * a caller still compiles, so only the field name keeps them apart.
     */
    public static final int lose=0x7f0e00e3;
    public static final int loss=0x7f0e00e4;
    public static final int menu=0x7f0e00e5;
    /**
     * mj_b_t0 to mj_b_t41 are 42 ids from 0x00e6 to 0x010f in text order, so mj_b_t1 is 0x00e7 but
     * mj_b_t2 is 0x00f2, after mj_b_t10 through mj_b_t19; adding n to 0x00e6 gives the right id
     * only for n of 0 or 1.
     */
    public static final int mj_b_t0=0x7f0e00e6;
    public static final int mj_b_t1=0x7f0e00e7;
    public static final int mj_b_t10=0x7f0e00e8;
    public static final int mj_b_t11=0x7f0e00e9;
    public static final int mj_b_t12=0x7f0e00ea;
    public static final int mj_b_t13=0x7f0e00eb;
    public static final int mj_b_t14=0x7f0e00ec;
    public static final int mj_b_t15=0x7f0e00ed;
    public static final int mj_b_t16=0x7f0e00ee;
    public static final int mj_b_t17=0x7f0e00ef;
    public static final int mj_b_t18=0x7f0e00f0;
    public static final int mj_b_t19=0x7f0e00f1;
    public static final int mj_b_t2=0x7f0e00f2;
    public static final int mj_b_t20=0x7f0e00f3;
    public static final int mj_b_t21=0x7f0e00f4;
    public static final int mj_b_t22=0x7f0e00f5;
    public static final int mj_b_t23=0x7f0e00f6;
    public static final int mj_b_t24=0x7f0e00f7;
    public static final int mj_b_t25=0x7f0e00f8;
    public static final int mj_b_t26=0x7f0e00f9;
    public static final int mj_b_t27=0x7f0e00fa;
    public static final int mj_b_t28=0x7f0e00fb;
    public static final int mj_b_t29=0x7f0e00fc;
    public static final int mj_b_t3=0x7f0e00fd;
    public static final int mj_b_t30=0x7f0e00fe;
    public static final int mj_b_t31=0x7f0e00ff;
    public static final int mj_b_t32=0x7f0e0100;
    public static final int mj_b_t33=0x7f0e0101;
    public static final int mj_b_t34=0x7f0e0102;
    public static final int mj_b_t35=0x7f0e0103;
    public static final int mj_b_t36=0x7f0e0104;
    public static final int mj_b_t37=0x7f0e0105;
    public static final int mj_b_t38=0x7f0e0106;
    public static final int mj_b_t39=0x7f0e0107;
    public static final int mj_b_t4=0x7f0e0108;
    public static final int mj_b_t40=0x7f0e0109;
    public static final int mj_b_t41=0x7f0e010a;
    public static final int mj_b_t5=0x7f0e010b;
    public static final int mj_b_t6=0x7f0e010c;
    public static final int mj_b_t7=0x7f0e010d;
    public static final int mj_b_t8=0x7f0e010e;
    public static final int mj_b_t9=0x7f0e010f;
    /**
     * The mj_b_v_ names fill 0x0110 to 0x0143, 52 ids, while the mj_g_v_ block has 51.
     * mj_b_v_hongfeng has no mj_g_v_ twin, and mj_b_v_jiulianbaodeng2 lines up with
     * mj_g_v_jiulianbaodeng, so swapping the prefix does not always name a field.
     */
    public static final int mj_b_v_angang=0x7f0e0110;
    public static final int mj_b_v_bahuaqi=0x7f0e0111;
    public static final int mj_b_v_baohuo=0x7f0e0112;
    public static final int mj_b_v_baozhuang=0x7f0e0113;
    public static final int mj_b_v_chajiao=0x7f0e0114;
    public static final int mj_b_v_chi=0x7f0e0115;
    public static final int mj_b_v_dahu=0x7f0e0116;
    public static final int mj_b_v_dasanyuan=0x7f0e0117;
    public static final int mj_b_v_dasixi=0x7f0e0118;
    public static final int mj_b_v_dianpao=0x7f0e0119;
    public static final int mj_b_v_dingque=0x7f0e011a;
    public static final int mj_b_v_duoxiang=0x7f0e011b;
    public static final int mj_b_v_fangpao=0x7f0e011c;
    public static final int mj_b_v_fanhuier=0x7f0e011d;
    public static final int mj_b_v_fanlaizi=0x7f0e011e;
    public static final int mj_b_v_fengyise=0x7f0e011f;
    public static final int mj_b_v_gang=0x7f0e0120;
    public static final int mj_b_v_gangshangkaihua=0x7f0e0121;
    public static final int mj_b_v_haidilaoyue=0x7f0e0122;
    public static final int mj_b_v_hongfeng=0x7f0e0123;
    public static final int mj_b_v_huanzhuang=0x7f0e0124;
    public static final int mj_b_v_huazhu=0x7f0e0125;
    public static final int mj_b_v_hule=0x7f0e0126;
    public static final int mj_b_v_hunyaojiu=0x7f0e0127;
    public static final int mj_b_v_jiangjianghu=0x7f0e0128;
    public static final int mj_b_v_jiangyise=0x7f0e0129;
    public static final int mj_b_v_jiehu=0x7f0e012a;
    public static final int mj_b_v_jiulianbaodeng2=0x7f0e012b;
    public static final int mj_b_v_kaikou=0x7f0e012c;
    public static final int mj_b_v_lazi=0x7f0e012d;
    public static final int mj_b_v_lianzhuang=0x7f0e012e;
    public static final int mj_b_v_maima=0x7f0e012f;
    public static final int mj_b_v_peng=0x7f0e0130;
    public static final int mj_b_v_pengpenghu=0x7f0e0131;
    public static final int mj_b_v_qianggang=0x7f0e0132;
    public static final int mj_b_v_qidui=0x7f0e0133;
    public static final int mj_b_v_qingyaojiu=0x7f0e0134;
    public static final int mj_b_v_qingyise=0x7f0e0135;
    public static final int mj_b_v_quanqiuren=0x7f0e0136;
    public static final int mj_b_v_queyimen=0x7f0e0137;
    public static final int mj_b_v_shisanyao=0x7f0e0138;
    public static final int mj_b_v_tupo=0x7f0e0139;
    public static final int mj_b_v_xiaosanyuan=0x7f0e013a;
    public static final int mj_b_v_xiaosixi=0x7f0e013b;
    public static final int mj_b_v_yitiaolong=0x7f0e013c;
    public static final int mj_b_v_zhaniao=0x7f0e013d;
    public static final int mj_b_v_zhongliangniao=0x7f0e013e;
    public static final int mj_b_v_zhongma=0x7f0e013f;
    public static final int mj_b_v_zhongyiniao=0x7f0e0140;
    public static final int mj_b_v_zhuowukui=0x7f0e0141;
    public static final int mj_b_v_zimo=0x7f0e0142;
    public static final int mj_b_v_ziyise=0x7f0e0143;
    /**
     * The mj_bg_ names sort after the whole mj_b_ block because '_' (0x5f) is below 'g' (0x67),
     * which is why mj_bg_beijing at 0x0144 directly follows mj_b_v_ziyise at 0x0143; the seven
     * mj_bg_ ids end at 0x014a.
     */
    public static final int mj_bg_beijing=0x7f0e0144;
    public static final int mj_bg_changsha=0x7f0e0145;
    public static final int mj_bg_common=0x7f0e0146;
    public static final int mj_bg_guangdong=0x7f0e0147;
    public static final int mj_bg_shanghai=0x7f0e0148;
    public static final int mj_bg_sichuan=0x7f0e0149;
    public static final int mj_bg_wuhan=0x7f0e014a;
    /**
     * The mj_e_ fields run from 0x014b to 0x0187, 61 ids, with no b or g split; a name that is a
     * prefix of another sorts first, so mj_e_dianpao comes just before mj_e_dianpao_baozhuang.
     */
    public static final int mj_e_angang=0x7f0e014b;
    public static final int mj_e_bahuaqi=0x7f0e014c;
    public static final int mj_e_baohuo=0x7f0e014d;
    public static final int mj_e_bugang=0x7f0e014e;
    public static final int mj_e_buhua=0x7f0e014f;
    public static final int mj_e_chajiao=0x7f0e0150;
    public static final int mj_e_chipai=0x7f0e0151;
    public static final int mj_e_chupai=0x7f0e0152;
    public static final int mj_e_dahu=0x7f0e0153;
    public static final int mj_e_dasanyuan=0x7f0e0154;
    public static final int mj_e_dasixi=0x7f0e0155;
    public static final int mj_e_dianpao=0x7f0e0156;
    public static final int mj_e_dianpao_baozhuang=0x7f0e0157;
    public static final int mj_e_dingque=0x7f0e0158;
    public static final int mj_e_fanhuier=0x7f0e0159;
    public static final int mj_e_fanlaizi=0x7f0e015a;
    public static final int mj_e_fengyise=0x7f0e015b;
    public static final int mj_e_gangshangkaihua=0x7f0e015c;
    public static final int mj_e_haidilaoyue=0x7f0e015d;
    public static final int mj_e_hongzhong=0x7f0e015e;
    public static final int mj_e_huanzhuang=0x7f0e015f;
    public static final int mj_e_huazhu=0x7f0e0160;
    public static final int mj_e_huazhupeifu=0x7f0e0161;
    public static final int mj_e_hunyaojiu=0x7f0e0162;
    public static final int mj_e_jiangjianghu=0x7f0e0163;
    public static final int mj_e_jiangyise=0x7f0e0164;
    public static final int mj_e_jiehu=0x7f0e0165;
    public static final int mj_e_jihu=0x7f0e0166;
    public static final int mj_e_jiulianbaodeng=0x7f0e0167;
    public static final int mj_e_kaikou=0x7f0e0168;
    public static final int mj_e_lazi=0x7f0e0169;
    public static final int mj_e_lianzhuang=0x7f0e016a;
    public static final int mj_e_maima=0x7f0e016b;
    public static final int mj_e_minggang=0x7f0e016c;
    public static final int mj_e_mohua=0x7f0e016d;
    public static final int mj_e_moupai=0x7f0e016e;
    public static final int mj_e_pengpai=0x7f0e016f;
    public static final int mj_e_pengpenghu=0x7f0e0170;
    public static final int mj_e_pinghu=0x7f0e0171;
    public static final int mj_e_qiangganghu=0x7f0e0172;
    public static final int mj_e_qidui=0x7f0e0173;
    public static final int mj_e_qingyaojiu=0x7f0e0174;
    public static final int mj_e_qingyise=0x7f0e0175;
    public static final int mj_e_quanqiuren=0x7f0e0176;
    public static final int mj_e_queyimen=0x7f0e0177;
    public static final int mj_e_shisanyao=0x7f0e0178;
    public static final int mj_e_touzi=0x7f0e0179;
    public static final int mj_e_tupobaohuo=0x7f0e017a;
    public static final int mj_e_wuhuner=0x7f0e017b;
    public static final int mj_e_xiaosanyuan=0x7f0e017c;
    public static final int mj_e_xiaosixi=0x7f0e017d;
    public static final int mj_e_xiezhanjixu=0x7f0e017e;
    public static final int mj_e_xipai=0x7f0e017f;
    public static final int mj_e_yipaoduoxiang=0x7f0e0180;
    public static final int mj_e_yitiaolong=0x7f0e0181;
    public static final int mj_e_zhaniao=0x7f0e0182;
    public static final int mj_e_zhongma=0x7f0e0183;
    public static final int mj_e_zhongniao=0x7f0e0184;
    public static final int mj_e_zhuowukui=0x7f0e0185;
    public static final int mj_e_zimohupai=0x7f0e0186;
    public static final int mj_e_ziyise_luanfengxiang=0x7f0e0187;
    /**
     * mj_g_hongzhong002 at 0x0188 opens the mj_g_ block ahead of mj_g_t0 because 'h' sorts before
     * 't', and it has no mj_b_ counterpart.
     */
    public static final int mj_g_hongzhong002=0x7f0e0188;
    /**
     * mj_g_t0 to mj_g_t41 repeat the 42-id text-ordered layout of the mj_b_t fields, from 0x0189
     * to 0x01b2, so each mj_g_t id is 0x00a3 above the mj_b_t id with the same suffix, e.g.
     * mj_g_t2 at 0x0195 against mj_b_t2 at 0x00f2.
     */
    public static final int mj_g_t0=0x7f0e0189;
    public static final int mj_g_t1=0x7f0e018a;
    public static final int mj_g_t10=0x7f0e018b;
    public static final int mj_g_t11=0x7f0e018c;
    public static final int mj_g_t12=0x7f0e018d;
    public static final int mj_g_t13=0x7f0e018e;
    public static final int mj_g_t14=0x7f0e018f;
    public static final int mj_g_t15=0x7f0e0190;
    public static final int mj_g_t16=0x7f0e0191;
    public static final int mj_g_t17=0x7f0e0192;
    public static final int mj_g_t18=0x7f0e0193;
    public static final int mj_g_t19=0x7f0e0194;
    public static final int mj_g_t2=0x7f0e0195;
    public static final int mj_g_t20=0x7f0e0196;
    public static final int mj_g_t21=0x7f0e0197;
    public static final int mj_g_t22=0x7f0e0198;
    public static final int mj_g_t23=0x7f0e0199;
    public static final int mj_g_t24=0x7f0e019a;
    public static final int mj_g_t25=0x7f0e019b;
    public static final int mj_g_t26=0x7f0e019c;
    public static final int mj_g_t27=0x7f0e019d;
    public static final int mj_g_t28=0x7f0e019e;
    public static final int mj_g_t29=0x7f0e019f;
    public static final int mj_g_t3=0x7f0e01a0;
    public static final int mj_g_t30=0x7f0e01a1;
    public static final int mj_g_t31=0x7f0e01a2;
    public static final int mj_g_t32=0x7f0e01a3;
    public static final int mj_g_t33=0x7f0e01a4;
    public static final int mj_g_t34=0x7f0e01a5;
    public static final int mj_g_t35=0x7f0e01a6;
    public static final int mj_g_t36=0x7f0e01a7;
    public static final int mj_g_t37=0x7f0e01a8;
    public static final int mj_g_t38=0x7f0e01a9;
    public static final int mj_g_t39=0x7f0e01aa;
    public static final int mj_g_t4=0x7f0e01ab;
    public static final int mj_g_t40=0x7f0e01ac;
    public static final int mj_g_t41=0x7f0e01ad;
    public static final int mj_g_t5=0x7f0e01ae;
    public static final int mj_g_t6=0x7f0e01af;
    public static final int mj_g_t7=0x7f0e01b0;
    public static final int mj_g_t8=0x7f0e01b1;
    public static final int mj_g_t9=0x7f0e01b2;
    /**
     * The mj_g_v_ block spans 0x01b3 to 0x01e5; because mj_b_v_hongfeng has no twin, an mj_g_v_ id
     * is 0x00a3 above its mj_b_v_ partner up to haidilaoyue and 0x00a2 above it from huanzhuang
     * on, e.g. 0x01e5 against 0x0143 for ziyise.
     */
    public static final int mj_g_v_angang=0x7f0e01b3;
    public static final int mj_g_v_bahuaqi=0x7f0e01b4;
    public static final int mj_g_v_baohuo=0x7f0e01b5;
    public static final int mj_g_v_baozhuang=0x7f0e01b6;
    public static final int mj_g_v_chajiao=0x7f0e01b7;
    public static final int mj_g_v_chi=0x7f0e01b8;
    public static final int mj_g_v_dahu=0x7f0e01b9;
    public static final int mj_g_v_dasanyuan=0x7f0e01ba;
    public static final int mj_g_v_dasixi=0x7f0e01bb;
    public static final int mj_g_v_dianpao=0x7f0e01bc;
    public static final int mj_g_v_dingque=0x7f0e01bd;
    public static final int mj_g_v_duoxiang=0x7f0e01be;
    public static final int mj_g_v_fangpao=0x7f0e01bf;
    public static final int mj_g_v_fanhuier=0x7f0e01c0;
    public static final int mj_g_v_fanlaizi=0x7f0e01c1;
    public static final int mj_g_v_fengyise=0x7f0e01c2;
    public static final int mj_g_v_gang=0x7f0e01c3;
    public static final int mj_g_v_gangshangkaihua=0x7f0e01c4;
    public static final int mj_g_v_haidilaoyue=0x7f0e01c5;
    public static final int mj_g_v_huanzhuang=0x7f0e01c6;
    public static final int mj_g_v_huazhu=0x7f0e01c7;
    public static final int mj_g_v_hule=0x7f0e01c8;
    public static final int mj_g_v_hunyaojiu=0x7f0e01c9;
    public static final int mj_g_v_jiangjianghu=0x7f0e01ca;
    public static final int mj_g_v_jiangyise=0x7f0e01cb;
    public static final int mj_g_v_jiehu=0x7f0e01cc;
    public static final int mj_g_v_jiulianbaodeng=0x7f0e01cd;
    public static final int mj_g_v_kaikou=0x7f0e01ce;
    public static final int mj_g_v_lazi=0x7f0e01cf;
    public static final int mj_g_v_lianzhuang=0x7f0e01d0;
    public static final int mj_g_v_maima=0x7f0e01d1;
    public static final int mj_g_v_peng=0x7f0e01d2;
    public static final int mj_g_v_pengpenghu=0x7f0e01d3;
    public static final int mj_g_v_qianggang=0x7f0e01d4;
    public static final int mj_g_v_qidui=0x7f0e01d5;
    public static final int mj_g_v_qingyaojiu=0x7f0e01d6;
    public static final int mj_g_v_qingyise=0x7f0e01d7;
    public static final int mj_g_v_quanqiuren=0x7f0e01d8;
    public static final int mj_g_v_queyimen=0x7f0e01d9;
    public static final int mj_g_v_shisanyao=0x7f0e01da;
    public static final int mj_g_v_tupo=0x7f0e01db;
    public static final int mj_g_v_xiaosanyuan=0x7f0e01dc;
    public static final int mj_g_v_xiaosixi=0x7f0e01dd;
    public static final int mj_g_v_yitiaolong=0x7f0e01de;
    public static final int mj_g_v_zhaniao=0x7f0e01df;
    public static final int mj_g_v_zhongliangniao=0x7f0e01e0;
    public static final int mj_g_v_zhongma=0x7f0e01e1;
    public static final int mj_g_v_zhongyiniao=0x7f0e01e2;
    public static final int mj_g_v_zhuowukui=0x7f0e01e3;
    public static final int mj_g_v_zimo=0x7f0e01e4;
    public static final int mj_g_v_ziyise=0x7f0e01e5;
    /**
     * The names from movepage on are single words again but keep the same text order, so movepage
     * at 0x01e6 comes right after the last mj_g_v_ field because 'o' sorts after 'j'.
     */
    public static final int movepage=0x7f0e01e6;
    public static final int next_news=0x7f0e01e7;
    public static final int ocr_complete=0x7f0e01e8;
    public static final int outcard=0x7f0e01e9;
    public static final int page_switch=0x7f0e01ea;
    public static final int runaway=0x7f0e01eb;
    public static final int se_page_turning=0x7f0e01ec;
    public static final int select=0x7f0e01ed;
    public static final int speak_prompt=0x7f0e01ee;
    public static final int start=0x7f0e01ef;
    public static final int test=0x7f0e01f0;
    public static final int thirty=0x7f0e01f1;
    public static final int ttscomplete=0x7f0e01f2;
    public static final int win=0x7f0e01f3;
    public static final int www_thepaper_cn=0x7f0e01f4;
    /**
     * zjhbg to zjhwin are the last five ids, 0x01f5 to 0x01f9, in text order, so zjhplaying
     * precedes zjhsit and zjhwin.
     */
    public static final int zjhbg=0x7f0e01f5;
    public static final int zjhlose=0x7f0e01f6;
    public static final int zjhplaying=0x7f0e01f7;
    public static final int zjhsit=0x7f0e01f8;
    /**
     * zjhwin at 0x01f9 holds the highest id; 0x01f9 is 505 in decimal, so the low halves cover
     * indices 0 to 505, one per field.
     */
    public static final int zjhwin=0x7f0e01f9;

    /**
     * Being the only constructor and private, it keeps any instance from being made; code reads
     * the static fields directly, and because they are constant expressions they can also serve as
     * case labels in a switch.
     */
    private R$raw() {}
}
