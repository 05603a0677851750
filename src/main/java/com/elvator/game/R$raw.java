/*
 * Holds one public static final int per raw resource name on a final class with a private
 * constructor, so it works purely as a table of named constants. Other code reads a field such as
 * alert or chat1005 and passes the int on; nothing here runs at run time and no value changes. The
 * numbers rise in the same order as the names sort character by character, and the sequence has
 * occasional skipped values. A constant should therefore be named directly rather than worked out
 * from another one.
 */
package com.elvator.game;

/**
 * Being final, the class can have no subclasses, and every field is static. Callers reach the
 * constants as R$raw.name and never need an instance.
 */
public final class R$raw
{

    /**
     * An empty private constructor keeps code outside this class from creating an instance, and
     * nothing inside creates one either.
     */
    private R$raw()
    {
    }

    /**
     * Each field is a constant variable in the Java sense: static, final, of primitive type and
     * set from a literal. Compilers copy the number straight into every class that reads it, so
     * after a value changes here, classes compiled earlier keep the old number until they are
     * rebuilt. The same property lets these names serve as case labels in a switch.
     */
    public static final int alert = 2131623936;
    /**
     * Within a run, values grow by one per line and follow character order. alert gets 2131623936
     * and b1, the next name in sort order, gets 2131623937, because 'a' sorts before 'b'.
     */
    public static final int b1 = 2131623937;
    public static final int badd = 2131623938;
    /**
     * baojing1 and baojing2 sort here because "ba" comes before "bb". They have no g-spelled
     * partner in the g run below, which is one reason the gap between matching b and g names is
     * not fixed.
     */
    public static final int baojing1 = 2131623939;
    public static final int baojing2 = 2131623940;
    public static final int bbaojing1 = 2131623941;
    public static final int bbaojing2 = 2131623942;
    public static final int bbaozi = 2131623943;
    public static final int bbieshi = 2131623944;
    /**
     * The zero-padded names come first because '0' sorts before '1'. bbuyao01 is 2131623945 while
     * bbuyao1 is 2131623949, four steps later, so the padded and unpadded spellings of a number
     * are not neighbours.
     */
    public static final int bbuyao01 = 2131623945;
    public static final int bbuyao02 = 2131623946;
    public static final int bbuyao03 = 2131623947;
    public static final int bbuyao04 = 2131623948;
    public static final int bbuyao1 = 2131623949;
    public static final int bbuyao2 = 2131623950;
    public static final int bbuyao3 = 2131623951;
    public static final int bbuyao4 = 2131623952;
    public static final int bcall2 = 2131623953;
    public static final int bdai = 2131623954;
    public static final int bdawang = 2131623955;
    public static final int bdizhu = 2131623956;
    /**
     * Sorting is by character, not by number, so bdouble10 (2131623958) sits between bdouble1
     * (2131623957) and bdouble2 (2131623959). Code that adds n-1 to bdouble1 to reach bdouble n
     * would land on bdouble10 when asked for bdouble2.
     */
    public static final int bdouble1 = 2131623957;
    public static final int bdouble10 = 2131623958;
    public static final int bdouble2 = 2131623959;
    public static final int bdouble3 = 2131623960;
    public static final int bdouble4 = 2131623961;
    public static final int bdouble5 = 2131623962;
    public static final int bdouble6 = 2131623963;
    public static final int bdouble7 = 2131623964;
    public static final int bdouble8 = 2131623965;
    public static final int bdouble9 = 2131623966;
    /**
     * The letter suffixes follow all the digit suffixes because digits sort before lower-case
     * letters. Among themselves they come in alphabetical order: j, then k, then q.
     */
    public static final int bdoublej = 2131623967;
    public static final int bdoublek = 2131623968;
    public static final int bdoubleq = 2131623969;
    public static final int bduijia = 2131623970;
    /**
     * bduizi has no g-spelled counterpart; the g run has no gduizi field.
     */
    public static final int bduizi = 2131623971;
    public static final int bfangpian = 2131623972;
    public static final int bfeiji = 2131623973;
    public static final int bfeiji01 = 2131623974;
    /**
     * 2131623975, the number between bfeiji01 and bheitao, is not declared in this class, so the
     * run breaks here. A range test such as "between b1 and bzhadan5" would also accept that
     * undeclared value.
     */
    public static final int bheitao = 2131623976;
    public static final int bhongtao = 2131623977;
    public static final int bhostcards = 2131623978;
    public static final int bjinhua = 2131623979;
    public static final int bliandui = 2131623980;
    public static final int bliandui01 = 2131623981;
    public static final int blook = 2131623982;
    public static final int bloss = 2131623983;
    public static final int bmeihua = 2131623984;
    /**
     * 2131623985, between bmeihua and bpk, is likewise skipped.
     */
    public static final int bpk = 2131623986;
    /**
     * bpuke10 follows bpuke1 directly, as with bdouble. bpuke2 is bpuke1 plus 2 (2131623989), not
     * plus 1.
     */
    public static final int bpuke1 = 2131623987;
    public static final int bpuke10 = 2131623988;
    public static final int bpuke2 = 2131623989;
    public static final int bpuke3 = 2131623990;
    public static final int bpuke4 = 2131623991;
    public static final int bpuke5 = 2131623992;
    public static final int bpuke6 = 2131623993;
    public static final int bpuke7 = 2131623994;
    public static final int bpuke8 = 2131623995;
    public static final int bpuke9 = 2131623996;
    public static final int bpukej = 2131623997;
    public static final int bpukek = 2131623998;
    public static final int bpukeq = 2131623999;
    /**
     * bquit1 is 2131624000. The run carries on through this round number with no break, so nothing
     * about the numbers marks where the b names end.
     */
    public static final int bquit1 = 2131624000;
    public static final int bsanshun = 2131624001;
    public static final int bsanshun01 = 2131624002;
    public static final int bsanzhang = 2131624003;
    public static final int bshangjia = 2131624004;
    public static final int bshunjin = 2131624005;
    public static final int bshunzi = 2131624006;
    public static final int bshunzi01 = 2131624007;
    public static final int bsizhang = 2131624008;
    public static final int bwangzha01 = 2131624009;
    public static final int bwangzha02 = 2131624010;
    public static final int bwangzha03 = 2131624011;
    public static final int bwangzha1 = 2131624012;
    public static final int bwangzha2 = 2131624013;
    public static final int bwangzha3 = 2131624014;
    public static final int bxiajia = 2131624015;
    public static final int bxiaowang = 2131624016;
    public static final int bzapai = 2131624017;
    public static final int bzhadan01 = 2131624018;
    public static final int bzhadan02 = 2131624019;
    public static final int bzhadan03 = 2131624020;
    public static final int bzhadan04 = 2131624021;
    public static final int bzhadan05 = 2131624022;
    public static final int bzhadan1 = 2131624023;
    public static final int bzhadan2 = 2131624024;
    public static final int bzhadan3 = 2131624025;
    public static final int bzhadan4 = 2131624026;
    public static final int bzhadan5 = 2131624027;
    /**
     * The ten c names run from 2131624028 to 2131624037 without a gap. Their order is c1, c10, c2
     * … c9, so c10 is c1 plus 1 and c9 is c1 plus 9.
     */
    public static final int c1 = 2131624028;
    public static final int c10 = 2131624029;
    public static final int c2 = 2131624030;
    public static final int c3 = 2131624031;
    public static final int c4 = 2131624032;
    public static final int c5 = 2131624033;
    public static final int c6 = 2131624034;
    public static final int c7 = 2131624035;
    public static final int c8 = 2131624036;
    public static final int c9 = 2131624037;
    public static final int calllord = 2131624038;
    /**
     * All twelve chat suffixes have four digits, so for these names character order matches
     * numeric order. chat1000 plus k gives chat(1000+k) for k from 0 to 11, for example 2131624039
     * + 11 = 2131624050 for chat1011. The next value, 2131624051, already belongs to check.
     */
    public static final int chat1000 = 2131624039;
    public static final int chat1001 = 2131624040;
    public static final int chat1002 = 2131624041;
    public static final int chat1003 = 2131624042;
    public static final int chat1004 = 2131624043;
    public static final int chat1005 = 2131624044;
    public static final int chat1006 = 2131624045;
    public static final int chat1007 = 2131624046;
    public static final int chat1008 = 2131624047;
    public static final int chat1009 = 2131624048;
    public static final int chat1010 = 2131624049;
    public static final int chat1011 = 2131624050;
    public static final int check = 2131624051;
    /**
     * The countdown names repeat the bdouble pattern. countdown10 is countdown1 plus 1
     * (2131624053), and countdown2 is countdown1 plus 2.
     */
    public static final int countdown1 = 2131624052;
    public static final int countdown10 = 2131624053;
    public static final int countdown2 = 2131624054;
    public static final int countdown3 = 2131624055;
    public static final int countdown4 = 2131624056;
    public static final int countdown5 = 2131624057;
    public static final int countdown6 = 2131624058;
    public static final int countdown7 = 2131624059;
    public static final int countdown8 = 2131624060;
    public static final int countdown9 = 2131624061;
    public static final int da = 2131624062;
    public static final int ddzbj1 = 2131624063;
    public static final int ddzbj2 = 2131624064;
    public static final int ddzbj3 = 2131624065;
    public static final int dmeditor_helps = 2131624066;
    /**
     * The values 2131624067 and 2131624068 between dmeditor_helps and eat are skipped.
     */
    public static final int eat = 2131624069;
    public static final int exciting = 2131624070;
    /**
     * The g run parallels the b run name for name in most places, but the offset between partners
     * drifts. g1 minus b1 is 134 (2131624071 − 2131623937), while gheitao minus bheitao is 132
     * (2131624108 − 2131623976). Converting between the two groups has to go through the names,
     * not a fixed offset.
     */
    public static final int g1 = 2131624071;
    public static final int gadd = 2131624072;
    /**
     * gamewin sorts inside the g run and has no b-spelled partner, so from here on each g value
     * sits one further ahead relative to its b partner than it did before.
     */
    public static final int gamewin = 2131624073;
    public static final int gbaojing1 = 2131624074;
    public static final int gbaojing2 = 2131624075;
    public static final int gbaozi = 2131624076;
    public static final int gbieshi = 2131624077;
    public static final int gbuyao01 = 2131624078;
    public static final int gbuyao02 = 2131624079;
    public static final int gbuyao03 = 2131624080;
    public static final int gbuyao04 = 2131624081;
    public static final int gbuyao1 = 2131624082;
    public static final int gbuyao2 = 2131624083;
    public static final int gbuyao3 = 2131624084;
    public static final int gbuyao4 = 2131624085;
    public static final int gcall2 = 2131624086;
    public static final int gdai = 2131624087;
    public static final int gdawang = 2131624088;
    public static final int gdizhu = 2131624089;
    public static final int gdouble1 = 2131624090;
    public static final int gdouble10 = 2131624091;
    public static final int gdouble2 = 2131624092;
    public static final int gdouble3 = 2131624093;
    public static final int gdouble4 = 2131624094;
    public static final int gdouble5 = 2131624095;
    public static final int gdouble6 = 2131624096;
    public static final int gdouble7 = 2131624097;
    public static final int gdouble8 = 2131624098;
    public static final int gdouble9 = 2131624099;
    public static final int gdoublej = 2131624100;
    public static final int gdoublek = 2131624101;
    public static final int gdoubleq = 2131624102;
    public static final int gduijia = 2131624103;
    /**
     * gestures takes the position that bduizi takes in the b run. No field named bestures exists.
     */
    public static final int gestures = 2131624104;
    public static final int gfangpian = 2131624105;
    public static final int gfeiji = 2131624106;
    public static final int gfeiji01 = 2131624107;
    public static final int gheitao = 2131624108;
    public static final int ghongtao = 2131624109;
    public static final int ghostcards = 2131624110;
    /**
     * givecard and go, further down, are also g-only names. Each one shifts the later g values by
     * one relative to their b partners.
     */
    public static final int givecard = 2131624111;
    public static final int gjinhua = 2131624112;
    public static final int gliandui = 2131624113;
    public static final int gliandui01 = 2131624114;
    public static final int glook = 2131624115;
    public static final int gloss = 2131624116;
    public static final int gmeihua = 2131624117;
    public static final int go = 2131624118;
    public static final int gpk = 2131624119;
    public static final int gpuke1 = 2131624120;
    public static final int gpuke10 = 2131624121;
    public static final int gpuke2 = 2131624122;
    public static final int gpuke3 = 2131624123;
    public static final int gpuke4 = 2131624124;
    public static final int gpuke5 = 2131624125;
    public static final int gpuke6 = 2131624126;
    public static final int gpuke7 = 2131624127;
    public static final int gpuke8 = 2131624128;
    public static final int gpuke9 = 2131624129;
    public static final int gpukej = 2131624130;
    public static final int gpukek = 2131624131;
    public static final int gpukeq = 2131624132;
    public static final int gquit1 = 2131624133;
    public static final int gsanshun = 2131624134;
    public static final int gsanshun01 = 2131624135;
    public static final int gsanzhang = 2131624136;
    public static final int gshangjia = 2131624137;
    public static final int gshunjin = 2131624138;
    public static final int gshunzi = 2131624139;
    public static final int gshunzi01 = 2131624140;
    public static final int gsizhang = 2131624141;
    public static final int gwangzha01 = 2131624142;
    public static final int gwangzha02 = 2131624143;
    public static final int gwangzha03 = 2131624144;
    public static final int gwangzha1 = 2131624145;
    public static final int gwangzha2 = 2131624146;
    public static final int gwangzha3 = 2131624147;
    public static final int gxiajia = 2131624148;
    public static final int gxiaowang = 2131624149;
    public static final int gzapai = 2131624150;
    public static final int gzhadan01 = 2131624151;
    public static final int gzhadan02 = 2131624152;
    public static final int gzhadan03 = 2131624153;
    public static final int gzhadan04 = 2131624154;
    public static final int gzhadan05 = 2131624155;
    public static final int gzhadan1 = 2131624156;
    public static final int gzhadan2 = 2131624157;
    public static final int gzhadan3 = 2131624158;
    public static final int gzhadan4 = 2131624159;
    public static final int gzhadan5 = 2131624160;
    /**
     * 2131624161 and 2131624162, between gzhadan5 and lose, are skipped.
     */
    public static final int lose = 2131624163;
    public static final int loss = 2131624164;
    public static final int menu = 2131624165;
    /**
     * The 42 mj_b_t names span 2131624166 to 2131624207 without a gap, but in character order: t0,
     * t1, t10 … t19, t2, and so on. mj_b_t2 is 2131624178, twelve steps after mj_b_t0, not two.
     */
    public static final int mj_b_t0 = 2131624166;
    public static final int mj_b_t1 = 2131624167;
    public static final int mj_b_t10 = 2131624168;
    public static final int mj_b_t11 = 2131624169;
    public static final int mj_b_t12 = 2131624170;
    public static final int mj_b_t13 = 2131624171;
    public static final int mj_b_t14 = 2131624172;
    public static final int mj_b_t15 = 2131624173;
    public static final int mj_b_t16 = 2131624174;
    public static final int mj_b_t17 = 2131624175;
    public static final int mj_b_t18 = 2131624176;
    public static final int mj_b_t19 = 2131624177;
    public static final int mj_b_t2 = 2131624178;
    public static final int mj_b_t20 = 2131624179;
    public static final int mj_b_t21 = 2131624180;
    public static final int mj_b_t22 = 2131624181;
    public static final int mj_b_t23 = 2131624182;
    public static final int mj_b_t24 = 2131624183;
    public static final int mj_b_t25 = 2131624184;
    public static final int mj_b_t26 = 2131624185;
    public static final int mj_b_t27 = 2131624186;
    public static final int mj_b_t28 = 2131624187;
    public static final int mj_b_t29 = 2131624188;
    public static final int mj_b_t3 = 2131624189;
    public static final int mj_b_t30 = 2131624190;
    public static final int mj_b_t31 = 2131624191;
    public static final int mj_b_t32 = 2131624192;
    public static final int mj_b_t33 = 2131624193;
    public static final int mj_b_t34 = 2131624194;
    public static final int mj_b_t35 = 2131624195;
    public static final int mj_b_t36 = 2131624196;
    public static final int mj_b_t37 = 2131624197;
    public static final int mj_b_t38 = 2131624198;
    public static final int mj_b_t39 = 2131624199;
    public static final int mj_b_t4 = 2131624200;
    public static final int mj_b_t40 = 2131624201;
    public static final int mj_b_t41 = 2131624202;
    public static final int mj_b_t5 = 2131624203;
    public static final int mj_b_t6 = 2131624204;
    public static final int mj_b_t7 = 2131624205;
    public static final int mj_b_t8 = 2131624206;
    public static final int mj_b_t9 = 2131624207;
    /**
     * Within mj_b_v, only mj_b_v_jiulianbaodeng2 carries the trailing 2. The g group spells it
     * mj_g_v_jiulianbaodeng, so swapping the b for a g in one name does not always find the other
     * field.
     */
    public static final int mj_b_v_angang = 2131624208;
    public static final int mj_b_v_bahuaqi = 2131624209;
    public static final int mj_b_v_baohuo = 2131624210;
    public static final int mj_b_v_baozhuang = 2131624211;
    public static final int mj_b_v_chajiao = 2131624212;
    public static final int mj_b_v_chi = 2131624213;
    public static final int mj_b_v_dahu = 2131624214;
    public static final int mj_b_v_dasanyuan = 2131624215;
    public static final int mj_b_v_dasixi = 2131624216;
    public static final int mj_b_v_dianpao = 2131624217;
    public static final int mj_b_v_dingque = 2131624218;
    public static final int mj_b_v_duoxiang = 2131624219;
    public static final int mj_b_v_fangpao = 2131624220;
    public static final int mj_b_v_fanhuier = 2131624221;
    public static final int mj_b_v_fanlaizi = 2131624222;
    public static final int mj_b_v_fengyise = 2131624223;
    public static final int mj_b_v_gang = 2131624224;
    public static final int mj_b_v_gangshangkaihua = 2131624225;
    public static final int mj_b_v_haidilaoyue = 2131624226;
    /**
     * mj_b_v_hongfeng has no mj_g_v partner. Because of it, mj_g_v_ziyise minus mj_b_v_ziyise is
     * 162, one less than the 163 between mj_b_v_angang and mj_g_v_angang.
     */
    public static final int mj_b_v_hongfeng = 2131624227;
    public static final int mj_b_v_huanzhuang = 2131624228;
    public static final int mj_b_v_huazhu = 2131624229;
    public static final int mj_b_v_hule = 2131624230;
    public static final int mj_b_v_hunyaojiu = 2131624231;
    public static final int mj_b_v_jiangjianghu = 2131624232;
    public static final int mj_b_v_jiangyise = 2131624233;
    public static final int mj_b_v_jiehu = 2131624234;
    public static final int mj_b_v_jiulianbaodeng2 = 2131624235;
    public static final int mj_b_v_kaikou = 2131624236;
    public static final int mj_b_v_lazi = 2131624237;
    public static final int mj_b_v_lianzhuang = 2131624238;
    public static final int mj_b_v_maima = 2131624239;
    public static final int mj_b_v_peng = 2131624240;
    public static final int mj_b_v_pengpenghu = 2131624241;
    public static final int mj_b_v_qianggang = 2131624242;
    public static final int mj_b_v_qidui = 2131624243;
    public static final int mj_b_v_qingyaojiu = 2131624244;
    public static final int mj_b_v_qingyise = 2131624245;
    public static final int mj_b_v_quanqiuren = 2131624246;
    public static final int mj_b_v_queyimen = 2131624247;
    public static final int mj_b_v_shisanyao = 2131624248;
    public static final int mj_b_v_tupo = 2131624249;
    public static final int mj_b_v_xiaosanyuan = 2131624250;
    public static final int mj_b_v_xiaosixi = 2131624251;
    public static final int mj_b_v_yitiaolong = 2131624252;
    public static final int mj_b_v_zhaniao = 2131624253;
    public static final int mj_b_v_zhongliangniao = 2131624254;
    public static final int mj_b_v_zhongma = 2131624255;
    public static final int mj_b_v_zhongyiniao = 2131624256;
    public static final int mj_b_v_zhuowukui = 2131624257;
    public static final int mj_b_v_zimo = 2131624258;
    public static final int mj_b_v_ziyise = 2131624259;
    /**
     * mj_bg names sort after every mj_b_ name because the fifth character '_' comes before 'g' in
     * character order.
     */
    public static final int mj_bg_beijing = 2131624260;
    public static final int mj_bg_changsha = 2131624261;
    public static final int mj_bg_common = 2131624262;
    public static final int mj_bg_guangdong = 2131624263;
    public static final int mj_bg_shanghai = 2131624264;
    public static final int mj_bg_sichuan = 2131624265;
    public static final int mj_bg_wuhan = 2131624266;
    /**
     * mj_e names come after all mj_b and mj_bg names since 'e' follows 'b'. The run goes on
     * without a gap up to mj_e_ziyise_luanfengxiang at 2131624327.
     */
    public static final int mj_e_angang = 2131624267;
    public static final int mj_e_bahuaqi = 2131624268;
    public static final int mj_e_baohuo = 2131624269;
    public static final int mj_e_bugang = 2131624270;
    public static final int mj_e_buhua = 2131624271;
    public static final int mj_e_chajiao = 2131624272;
    public static final int mj_e_chipai = 2131624273;
    public static final int mj_e_chupai = 2131624274;
    public static final int mj_e_dahu = 2131624275;
    public static final int mj_e_dasanyuan = 2131624276;
    public static final int mj_e_dasixi = 2131624277;
    public static final int mj_e_dianpao = 2131624278;
    public static final int mj_e_dianpao_baozhuang = 2131624279;
    public static final int mj_e_dingque = 2131624280;
    public static final int mj_e_fanhuier = 2131624281;
    public static final int mj_e_fanlaizi = 2131624282;
    public static final int mj_e_fengyise = 2131624283;
    public static final int mj_e_gangshangkaihua = 2131624284;
    public static final int mj_e_haidilaoyue = 2131624285;
    public static final int mj_e_hongzhong = 2131624286;
    public static final int mj_e_huanzhuang = 2131624287;
    public static final int mj_e_huazhu = 2131624288;
    public static final int mj_e_huazhupeifu = 2131624289;
    public static final int mj_e_hunyaojiu = 2131624290;
    public static final int mj_e_jiangjianghu = 2131624291;
    public static final int mj_e_jiangyise = 2131624292;
    public static final int mj_e_jiehu = 2131624293;
    public static final int mj_e_jihu = 2131624294;
    public static final int mj_e_jiulianbaodeng = 2131624295;
    public static final int mj_e_kaikou = 2131624296;
    public static final int mj_e_lazi = 2131624297;
    public static final int mj_e_lianzhuang = 2131624298;
    public static final int mj_e_maima = 2131624299;
    public static final int mj_e_minggang = 2131624300;
    public static final int mj_e_mohua = 2131624301;
    public static final int mj_e_moupai = 2131624302;
    public static final int mj_e_pengpai = 2131624303;
    public static final int mj_e_pengpenghu = 2131624304;
    public static final int mj_e_pinghu = 2131624305;
    public static final int mj_e_qiangganghu = 2131624306;
    public static final int mj_e_qidui = 2131624307;
    public static final int mj_e_qingyaojiu = 2131624308;
    public static final int mj_e_qingyise = 2131624309;
    public static final int mj_e_quanqiuren = 2131624310;
    public static final int mj_e_queyimen = 2131624311;
    public static final int mj_e_shisanyao = 2131624312;
    public static final int mj_e_touzi = 2131624313;
    public static final int mj_e_tupobaohuo = 2131624314;
    public static final int mj_e_wuhuner = 2131624315;
    public static final int mj_e_xiaosanyuan = 2131624316;
    public static final int mj_e_xiaosixi = 2131624317;
    public static final int mj_e_xiezhanjixu = 2131624318;
    public static final int mj_e_xipai = 2131624319;
    public static final int mj_e_yipaoduoxiang = 2131624320;
    public static final int mj_e_yitiaolong = 2131624321;
    public static final int mj_e_zhaniao = 2131624322;
    public static final int mj_e_zhongma = 2131624323;
    public static final int mj_e_zhongniao = 2131624324;
    public static final int mj_e_zhuowukui = 2131624325;
    public static final int mj_e_zimohupai = 2131624326;
    public static final int mj_e_ziyise_luanfengxiang = 2131624327;
    /**
     * mj_g_hongzhong002 sorts before mj_g_t0 because 'h' comes before 't'. It has no mj_b partner,
     * which is why mj_g_t0 minus mj_b_t0 is 163 (2131624329 − 2131624166).
     */
    public static final int mj_g_hongzhong002 = 2131624328;
    public static final int mj_g_t0 = 2131624329;
    public static final int mj_g_t1 = 2131624330;
    public static final int mj_g_t10 = 2131624331;
    public static final int mj_g_t11 = 2131624332;
    public static final int mj_g_t12 = 2131624333;
    public static final int mj_g_t13 = 2131624334;
    public static final int mj_g_t14 = 2131624335;
    public static final int mj_g_t15 = 2131624336;
    public static final int mj_g_t16 = 2131624337;
    public static final int mj_g_t17 = 2131624338;
    public static final int mj_g_t18 = 2131624339;
    public static final int mj_g_t19 = 2131624340;
    public static final int mj_g_t2 = 2131624341;
    public static final int mj_g_t20 = 2131624342;
    public static final int mj_g_t21 = 2131624343;
    public static final int mj_g_t22 = 2131624344;
    public static final int mj_g_t23 = 2131624345;
    public static final int mj_g_t24 = 2131624346;
    public static final int mj_g_t25 = 2131624347;
    public static final int mj_g_t26 = 2131624348;
    public static final int mj_g_t27 = 2131624349;
    public static final int mj_g_t28 = 2131624350;
    public static final int mj_g_t29 = 2131624351;
    public static final int mj_g_t3 = 2131624352;
    public static final int mj_g_t30 = 2131624353;
    public static final int mj_g_t31 = 2131624354;
    public static final int mj_g_t32 = 2131624355;
    public static final int mj_g_t33 = 2131624356;
    public static final int mj_g_t34 = 2131624357;
    public static final int mj_g_t35 = 2131624358;
    public static final int mj_g_t36 = 2131624359;
    public static final int mj_g_t37 = 2131624360;
    public static final int mj_g_t38 = 2131624361;
    public static final int mj_g_t39 = 2131624362;
    public static final int mj_g_t4 = 2131624363;
    public static final int mj_g_t40 = 2131624364;
    public static final int mj_g_t41 = 2131624365;
    public static final int mj_g_t5 = 2131624366;
    public static final int mj_g_t6 = 2131624367;
    public static final int mj_g_t7 = 2131624368;
    public static final int mj_g_t8 = 2131624369;
    public static final int mj_g_t9 = 2131624370;
    public static final int mj_g_v_angang = 2131624371;
    public static final int mj_g_v_bahuaqi = 2131624372;
    public static final int mj_g_v_baohuo = 2131624373;
    public static final int mj_g_v_baozhuang = 2131624374;
    public static final int mj_g_v_chajiao = 2131624375;
    public static final int mj_g_v_chi = 2131624376;
    public static final int mj_g_v_dahu = 2131624377;
    public static final int mj_g_v_dasanyuan = 2131624378;
    public static final int mj_g_v_dasixi = 2131624379;
    public static final int mj_g_v_dianpao = 2131624380;
    public static final int mj_g_v_dingque = 2131624381;
    public static final int mj_g_v_duoxiang = 2131624382;
    public static final int mj_g_v_fangpao = 2131624383;
    public static final int mj_g_v_fanhuier = 2131624384;
    public static final int mj_g_v_fanlaizi = 2131624385;
    public static final int mj_g_v_fengyise = 2131624386;
    public static final int mj_g_v_gang = 2131624387;
    public static final int mj_g_v_gangshangkaihua = 2131624388;
    public static final int mj_g_v_haidilaoyue = 2131624389;
    public static final int mj_g_v_huanzhuang = 2131624390;
    public static final int mj_g_v_huazhu = 2131624391;
    public static final int mj_g_v_hule = 2131624392;
    public static final int mj_g_v_hunyaojiu = 2131624393;
    public static final int mj_g_v_jiangjianghu = 2131624394;
    public static final int mj_g_v_jiangyise = 2131624395;
    public static final int mj_g_v_jiehu = 2131624396;
    public static final int mj_g_v_jiulianbaodeng = 2131624397;
    public static final int mj_g_v_kaikou = 2131624398;
    public static final int mj_g_v_lazi = 2131624399;
    public static final int mj_g_v_lianzhuang = 2131624400;
    public static final int mj_g_v_maima = 2131624401;
    public static final int mj_g_v_peng = 2131624402;
    public static final int mj_g_v_pengpenghu = 2131624403;
    public static final int mj_g_v_qianggang = 2131624404;
    public static final int mj_g_v_qidui = 2131624405;
    public static final int mj_g_v_qingyaojiu = 2131624406;
    public static final int mj_g_v_qingyise = 2131624407;
    public static final int mj_g_v_quanqiuren = 2131624408;
    public static final int mj_g_v_queyimen = 2131624409;
    public static final int mj_g_v_shisanyao = 2131624410;
    public static final int mj_g_v_tupo = 2131624411;
    public static final int mj_g_v_xiaosanyuan = 2131624412;
    public static final int mj_g_v_xiaosixi = 2131624413;
    public static final int mj_g_v_yitiaolong = 2131624414;
    public static final int mj_g_v_zhaniao = 2131624415;
    public static final int mj_g_v_zhongliangniao = 2131624416;
    public static final int mj_g_v_zhongma = 2131624417;
    public static final int mj_g_v_zhongyiniao = 2131624418;
    public static final int mj_g_v_zhuowukui = 2131624419;
    public static final int mj_g_v_zimo = 2131624420;
    public static final int mj_g_v_ziyise = 2131624421;
    /**
     * Three values, 2131624422 to 2131624424, are skipped before outcard.
     */
    public static final int outcard = 2131624425;
    /**
     * From outcard to zjhbg, single values are skipped between several neighbours (2131624426,
     * 2131624428, 2131624430, 2131624434, 2131624436). Only test and thirty are adjacent.
     */
    public static final int runaway = 2131624427;
    public static final int select = 2131624429;
    public static final int start = 2131624431;
    public static final int test = 2131624432;
    public static final int thirty = 2131624433;
    public static final int win = 2131624435;
    /**
     * The five zjh names run without a gap from 2131624437 to 2131624441.
     */
    public static final int zjhbg = 2131624437;
    public static final int zjhlose = 2131624438;
    public static final int zjhplaying = 2131624439;
    public static final int zjhsit = 2131624440;
    /**
     * This is the highest value in the class, because names starting with 'z' sort after every
     * other first letter used here.
     */
    public static final int zjhwin = 2131624441;
    
}
