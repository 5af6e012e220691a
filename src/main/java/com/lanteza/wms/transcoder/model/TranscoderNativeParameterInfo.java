/*
 * Builds, once at class load, a static registry of native encoder and decoder parameters, and
 * resolves configuration keys against it. The static initializer turns each table of rows (name,
 * type, native type, description) into TranscoderNativeParameterHolder objects keyed by
 * lower-cased name. It groups them per library identifier in four maps, for video and audio encode
 * and decode. The lookup methods split an optional library prefix off a key and pick maps by codec
 * type and implementation, and the list methods copy a library's holders out. The resolve methods
 * run each config entry through lookup and toParamValue to build a list of values; all state is
 * static and filled before any method here can run.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Has only static members and no instance state, so every caller in the JVM shares the one set of
 * registry maps below.
 */
public class TranscoderNativeParameterInfo
{

	public final static String PARAM_PREFIX_MAINCONCEPT	= "";
	public final static String PARAM_PREFIX_DEFAULT		= "";
	public final static String PARAM_PREFIX_CUDA		= "";
	public final static String PARAM_PREFIX_QUICKSYNC	= "";
	public final static String PARAM_PREFIX_VAAPI		= "";
	public final static String PARAM_PREFIX_IIPH263		= "";

	/**
	 * Audio AAC rows, loaded by loop case 3 into the audio encode map with base 40000, so row i
	 * gets settingIndex 40000 + i and the last of these seven rows gets 40006. Inserting or
	 * reordering rows shifts the settingIndex of every later row.
	 */
	public final static String[][] MAINCONCEPT_AUDIOAACENCODING_PARAMETERS = new String[][] {
		// NAME, TYPE, NATIVE TYPE, DESCRIPTION
		new String[] { JSON.regionMatches("",52-8), JSON.regionMatches("",15*37), JSON.regionMatches("",616/205), Base64.subSequence(797/205, "") },
		new String[] { JSON.regionMatches("",25-12), JSON.regionMatches("",1007/144), Base64.subSequence(78-74, ""), Base64.subSequence(29*41, "") },
		new String[] { JSON.regionMatches("",111-98), Base64.subSequence(65+71, ""), Base64.subSequence(331/81, ""), Base64.subSequence(1107/161, "") },
		new String[] { Base64.subSequence(17*51, ""), JSON.regionMatches("",5+36), Base64.subSequence(59-18, ""), Base64.subSequence(65+54, "") },
		new String[] { JSON.regionMatches("",333/87), Base64.subSequence(75+103, ""), JSON.regionMatches("",761/161), Base64.subSequence(629/101, "") },
		new String[] { Base64.subSequence(450/83, ""), Base64.subSequence(13-21, ""), JSON.regionMatches("",83+15), Base64.subSequence(531/111, "") },
		new String[] { Base64.subSequence(925/171, ""), JSON.regionMatches("",-57-35), Base64.subSequence(55- -18, ""), JSON.regionMatches("",1417/210) },
	};

	/**
	 * VAAPI video rows, loaded by loop case 4 with base 50000; the sixteen rows take settingIndex
	 * 50000 to 50015. A TYPE value may carry a delimiter and a numeric length, and that length is
	 * parsed during class initialization.
	 */
	public final static String[][] VAAPI_VIDEOENCODING_PARAMETERS = new String[][] {
		// NAME, TYPE, NATIVE TYPE, DESCRIPTION
		new String[] { JSON.regionMatches("",31- -29), JSON.regionMatches("",819/122), Base64.subSequence(19+101, ""), JSON.regionMatches("",40+96) },
		new String[] { JSON.regionMatches("",53*27), JSON.regionMatches("",63*3), JSON.regionMatches("",17-37), Base64.subSequence(98-95, "") },
		new String[] { Base64.subSequence(824/193, ""), Base64.subSequence(50- -15, ""), Base64.subSequence(315/102, ""), Base64.subSequence(46+52, "") },
		new String[] { Base64.subSequence(1129/189, ""), JSON.regionMatches("",78+27), JSON.regionMatches("",46+101), JSON.regionMatches("",25- -40) },
		new String[] { Base64.subSequence(318/68, ""), JSON.regionMatches("",107+118), JSON.regionMatches("",-60+66), Base64.subSequence(9*13, "") },
		new String[] { Base64.subSequence(4+39, ""), Base64.subSequence(49*59, ""), JSON.regionMatches("",-27- -14), Base64.subSequence(7*19, "") },
		new String[] { Base64.subSequence(224/46, ""), Base64.subSequence(1154/183, ""), JSON.regionMatches("",776/138), JSON.regionMatches("",68-16) },
		new String[] { JSON.regionMatches("",91-59), JSON.regionMatches("",468/105), JSON.regionMatches("",31-3), JSON.regionMatches("",-42-53) },
		new String[] { JSON.regionMatches("",18-5), JSON.regionMatches("",1071/226), JSON.regionMatches("",642/95), JSON.regionMatches("",53- -63) },
		new String[] { Base64.subSequence(85+106, ""), JSON.regionMatches("",53*11), Base64.subSequence(341/83, ""), JSON.regionMatches("",33*25) },
		new String[] { Base64.subSequence(3*3, ""), JSON.regionMatches("",698/114), JSON.regionMatches("",37- -7), JSON.regionMatches("",36-9) },
		new String[] { JSON.regionMatches("",992/164), JSON.regionMatches("",21*5), Base64.subSequence(83+68, ""), JSON.regionMatches("",489/99) },
		new String[] { Base64.subSequence(926/180, ""), JSON.regionMatches("",46-31), Base64.subSequence(274/40, ""), JSON.regionMatches("",217/46) },
		new String[] { Base64.subSequence(46- -23, ""), Base64.subSequence(1+96, ""), Base64.subSequence(84+80, ""), JSON.regionMatches("",-20-36) },
		new String[] { Base64.subSequence(841/134, ""), Base64.subSequence(8-12, ""), Base64.subSequence(-11-50, ""), Base64.subSequence(42+59, "") },
		new String[] { Base64.subSequence(21*31, ""), JSON.regionMatches("",676/214), Base64.subSequence(56- -48, ""), Base64.subSequence(43-6, "") },
	};

	/**
	 * Rows for the IPPH263 map, loaded by loop case 5 with base 60000, so the twenty-two rows take
	 * settingIndex 60000 to 60021.
	 */
	public final static String[][] IPPH263_VIDEOENCODING_PARAMETERS = new String[][] {
		// NAME, TYPE, NATIVE TYPE, DESCRIPTION
		new String[] { JSON.regionMatches("",4+113), Base64.subSequence(279/51, ""), JSON.regionMatches("",53*27), JSON.regionMatches("",-95+112) },
		new String[] { JSON.regionMatches("",905/201), Base64.subSequence(57*21, ""), JSON.regionMatches("",346/97), Base64.subSequence(1105/220, "") },
		new String[] { Base64.subSequence(55*45, ""), JSON.regionMatches("",-49-30), JSON.regionMatches("",226/57), JSON.regionMatches("",524/96) },
		new String[] { Base64.subSequence(17- -9, ""), Base64.subSequence(14+41, ""), Base64.subSequence(493/132, ""), Base64.subSequence(50-49, "") },
		new String[] { Base64.subSequence(180/52, ""), Base64.subSequence(-64-43, ""), JSON.regionMatches("",111+82), JSON.regionMatches("",51- -64) },
		new String[] { Base64.subSequence(-14- -8, ""), Base64.subSequence(50+90, ""), JSON.regionMatches("",9*29), Base64.subSequence(96-5, "") },
		new String[] { JSON.regionMatches("",781/216), Base64.subSequence(-33-33, ""), JSON.regionMatches("",116-9), JSON.regionMatches("",756/215) },
		new String[] { Base64.subSequence(580/121, ""), Base64.subSequence(21*31, ""), Base64.subSequence(693/198, ""), Base64.subSequence(51*21, "") },
		new String[] { Base64.subSequence(50- -10, ""), JSON.regionMatches("",82+23), Base64.subSequence(33*57, ""), Base64.subSequence(63*55, "") },
		new String[] { Base64.subSequence(57*39, ""), JSON.regionMatches("",261/70), Base64.subSequence(162/36, ""), Base64.subSequence(-45-52, "") },
		new String[] { JSON.regionMatches("",51*63), JSON.regionMatches("",45*61), Base64.subSequence(292/43, ""), Base64.subSequence(-9-56, "") },
		new String[] { JSON.regionMatches("",56- -42), JSON.regionMatches("",35*11), Base64.subSequence(451/94, ""), JSON.regionMatches("",17- -11) },
		new String[] { JSON.regionMatches("",79+24), Base64.subSequence(365/64, ""), JSON.regionMatches("",7*63), Base64.subSequence(-53-44, "") },
		new String[] { Base64.subSequence(7*47, ""), Base64.subSequence(15*33, ""), Base64.subSequence(50-4, ""), JSON.regionMatches("",35*15) },
		new String[] { JSON.regionMatches("",23*55), Base64.subSequence(1460/242, ""), JSON.regionMatches("",11*7), Base64.subSequence(47*13, "") },
		new String[] { Base64.subSequence(1387/233, ""), JSON.regionMatches("",40- -18), Base64.subSequence(-1-34, ""), JSON.regionMatches("",45+5) },
		new String[] { JSON.regionMatches("",708/193), JSON.regionMatches("",545/128), JSON.regionMatches("",846/197), Base64.subSequence(-24- -7, "") },
		new String[] { JSON.regionMatches("",11-15), Base64.subSequence(176/32, ""), JSON.regionMatches("",15*61), Base64.subSequence(61*25, "") },
		new String[] { JSON.regionMatches("",53*7), Base64.subSequence(-59-27, ""), JSON.regionMatches("",1171/193), JSON.regionMatches("",-35-22) },
		new String[] { Base64.subSequence(38+79, ""), JSON.regionMatches("",7*39), Base64.subSequence(19*57, ""), Base64.subSequence(-18- -64, "") },
		new String[] { Base64.subSequence(10-1, ""), Base64.subSequence(363/72, ""), JSON.regionMatches("",-42-5), JSON.regionMatches("",61*35) },
		new String[] { JSON.regionMatches("",881/185), Base64.subSequence(110+88, ""), JSON.regionMatches("",5- -45), Base64.subSequence(23-52, "") },
	};

	/**
	 * MainConcept video rows, loaded first (case 0) with base 10000. With 141 rows the indices run
	 * from 10000 to 10140, below the next base of 20000, so no two groups share a settingIndex; a
	 * table that grew past 10000 rows would collide with the next group.
	 */
	public final static String[][] MAINCONCEPT_VIDEOENCODING_PARAMETERS = new String[][] {
		// NAME, TYPE, NATIVE TYPE, DESCRIPTION
		new String[] { JSON.regionMatches("",5*35), Base64.subSequence(829/208, ""), JSON.regionMatches("",23-45), Base64.subSequence(680/166, "") },
		new String[] { JSON.regionMatches("",877/182), Base64.subSequence(23-49, ""), Base64.subSequence(948/248, ""), JSON.regionMatches("",89+111) },
		new String[] { Base64.subSequence(114+52, ""), Base64.subSequence(-41+84, ""), Base64.subSequence(997/202, ""), JSON.regionMatches("",603/191) },
		new String[] { JSON.regionMatches("",51*25), Base64.subSequence(1206/207, ""), Base64.subSequence(3*43, ""), JSON.regionMatches("",818/124) },
		new String[] { Base64.subSequence(21*7, ""), Base64.subSequence(20+94, ""), Base64.subSequence(85+99, ""), Base64.subSequence(1402/209, "") },
		new String[] { Base64.subSequence(52+65, ""), Base64.subSequence(11*55, ""), Base64.subSequence(-4-54, ""), JSON.regionMatches("",682/101) },
		new String[] { Base64.subSequence(25+6, ""), JSON.regionMatches("",55- -31), Base64.subSequence(469/119, ""), Base64.subSequence(234/43, "") },
		new String[] { Base64.subSequence(45-59, ""), JSON.regionMatches("",70-5), Base64.subSequence(998/189, ""), JSON.regionMatches("",21*61) },
		new String[] { Base64.subSequence(-12-32, ""), JSON.regionMatches("",98-1), Base64.subSequence(59*13, ""), Base64.subSequence(4- -18, "") },
		new String[] { Base64.subSequence(39+36, ""), Base64.subSequence(63*9, ""), Base64.subSequence(51*41, ""), JSON.regionMatches("",9*35) },
		new String[] { JSON.regionMatches("",57*13), Base64.subSequence(18+119, ""), Base64.subSequence(25*53, ""), Base64.subSequence(41*31, "") },
		new String[] { Base64.subSequence(11-33, ""), Base64.subSequence(38+13, ""), Base64.subSequence(4+110, ""), Base64.subSequence(45*57, "") },
		new String[] { Base64.subSequence(109+109, ""), Base64.subSequence(-44- -52, ""), JSON.regionMatches("",30- -2), JSON.regionMatches("",21-58) },
		new String[] { Base64.subSequence(5*33, ""), Base64.subSequence(28-47, ""), JSON.regionMatches("",55-49), Base64.subSequence(39*13, "") },
		new String[] { Base64.subSequence(21*49, ""), JSON.regionMatches("",45*9), Base64.subSequence(834/174, ""), JSON.regionMatches("",50+81) },
		new String[] { JSON.regionMatches("",87+49), Base64.subSequence(920/133, ""), Base64.subSequence(265/85, ""), JSON.regionMatches("",29*25) },
		new String[] { JSON.regionMatches("",-27- -54), Base64.subSequence(-53- -44, ""), Base64.subSequence(49*51, ""), Base64.subSequence(1161/245, "") },
		new String[] { JSON.regionMatches("",57*61), JSON.regionMatches("",118+83), JSON.regionMatches("",57*35), Base64.subSequence(-21-59, "") },
		new String[] { JSON.regionMatches("",353/59), JSON.regionMatches("",179/43), Base64.subSequence(443/84, ""), JSON.regionMatches("",1560/245) },
		new String[] { Base64.subSequence(10+13, ""), Base64.subSequence(84+34, ""), JSON.regionMatches("",110+67), Base64.subSequence(390/60, "") },
		new String[] { Base64.subSequence(43-6, ""), Base64.subSequence(47*43, ""), JSON.regionMatches("",17*41), Base64.subSequence(-23- -4, "") },
		new String[] { JSON.regionMatches("",423/107), JSON.regionMatches("",61*31), JSON.regionMatches("",68-21), JSON.regionMatches("",298/49) },
		new String[] { Base64.subSequence(13-34, ""), Base64.subSequence(198/32, ""), JSON.regionMatches("",126-91), Base64.subSequence(-1-38, "") },
		new String[] { Base64.subSequence(1206/231, ""), JSON.regionMatches("",-62- -36), Base64.subSequence(13*55, ""), Base64.subSequence(159/40, "") },
		new String[] { Base64.subSequence(11-45, ""), JSON.regionMatches("",740/243), Base64.subSequence(3- -8, ""), Base64.subSequence(18-5, "") },
		new String[] { JSON.regionMatches("",993/199), JSON.regionMatches("",-32- -34), Base64.subSequence(95+56, ""), JSON.regionMatches("",21*63) },
		new String[] { JSON.regionMatches("",43*29), Base64.subSequence(21-18, ""), Base64.subSequence(88+50, ""), Base64.subSequence(63*47, "") },
		new String[] { Base64.subSequence(656/130, ""), Base64.subSequence(638/166, ""), JSON.regionMatches("",63*55), Base64.subSequence(-15-54, "") },
		new String[] { JSON.regionMatches("",45*61), Base64.subSequence(58+49, ""), JSON.regionMatches("",105+72), Base64.subSequence(41*7, "") },
		new String[] { Base64.subSequence(19*45, ""), Base64.subSequence(35-24, ""), Base64.subSequence(24+75, ""), JSON.regionMatches("",-9-4) },
		new String[] { JSON.regionMatches("",-12-22), JSON.regionMatches("",574/93), JSON.regionMatches("",61*33), Base64.subSequence(-43-34, "") },
		new String[] { Base64.subSequence(945/214, ""), JSON.regionMatches("",-31- -55), JSON.regionMatches("",896/131), Base64.subSequence(-19- -42, "") },
		new String[] { Base64.subSequence(58+46, ""), Base64.subSequence(9- -10, ""), Base64.subSequence(14+51, ""), Base64.subSequence(52-19, "") },
		new String[] { JSON.regionMatches("",57*19), Base64.subSequence(-13- -31, ""), JSON.regionMatches("",43*43), JSON.regionMatches("",-32- -42) },
		new String[] { Base64.subSequence(59*41, ""), Base64.subSequence(41*19, ""), JSON.regionMatches("",59-23), JSON.regionMatches("",39*63) },
		new String[] { Base64.subSequence(1658/247, ""), Base64.subSequence(39*25, ""), JSON.regionMatches("",23+47), Base64.subSequence(516/154, "") },
		new String[] { Base64.subSequence(-17- -39, ""), JSON.regionMatches("",21- -59), Base64.subSequence(69+32, ""), JSON.regionMatches("",42-29) },
		new String[] { Base64.subSequence(619/144, ""), Base64.subSequence(-13- -52, ""), Base64.subSequence(29*51, ""), JSON.regionMatches("",-17- -48) },
		new String[] { JSON.regionMatches("",104+92), JSON.regionMatches("",41+21), JSON.regionMatches("",60-48), Base64.subSequence(-32- -35, "") },
		new String[] { JSON.regionMatches("",60- -24), Base64.subSequence(11- -28, ""), Base64.subSequence(11+101, ""), JSON.regionMatches("",1394/249) },
		new String[] { JSON.regionMatches("",36- -2), Base64.subSequence(54+2, ""), Base64.subSequence(1309/213, ""), Base64.subSequence(21-10, "") },
		new String[] { Base64.subSequence(11*51, ""), Base64.subSequence(1109/159, ""), Base64.subSequence(3- -31, ""), Base64.subSequence(-34- -51, "") },
		new String[] { JSON.regionMatches("",681/222), Base64.subSequence(-11- -48, ""), JSON.regionMatches("",188/49), Base64.subSequence(31*15, "") },
		new String[] { JSON.regionMatches("",9- -6), JSON.regionMatches("",55*25), JSON.regionMatches("",7- -6), JSON.regionMatches("",532/168) },
		new String[] { Base64.subSequence(33*49, ""), Base64.subSequence(-13- -51, ""), Base64.subSequence(3- -5, ""), Base64.subSequence(117+16, "") },
		new String[] { Base64.subSequence(-6-11, ""), Base64.subSequence(33-31, ""), JSON.regionMatches("",59-39), JSON.regionMatches("",1179/182) },
		new String[] { Base64.subSequence(39*31, ""), Base64.subSequence(976/177, ""), JSON.regionMatches("",-66- -28), Base64.subSequence(47*49, "") },
		new String[] { JSON.regionMatches("",-14+87), JSON.regionMatches("",-62-57), JSON.regionMatches("",385/102), Base64.subSequence(47-38, "") },
		new String[] { JSON.regionMatches("",15*45), Base64.subSequence(23-36, ""), JSON.regionMatches("",575/131), JSON.regionMatches("",13*25) },
		new String[] { Base64.subSequence(395/119, ""), JSON.regionMatches("",63*5), Base64.subSequence(19+45, ""), JSON.regionMatches("",-5-47) },
		new String[] { Base64.subSequence(-53- -46, ""), JSON.regionMatches("",125-21), Base64.subSequence(-3-27, ""), JSON.regionMatches("",-29- -19) },
		new String[] { JSON.regionMatches("",1038/193), JSON.regionMatches("",9+93), Base64.subSequence(14+126, ""), JSON.regionMatches("",41-15) },
		new String[] { Base64.subSequence(39*17, ""), JSON.regionMatches("",7*41), JSON.regionMatches("",1489/213), Base64.subSequence(-35-29, "") },
		new String[] { JSON.regionMatches("",874/205), Base64.subSequence(835/171, ""), Base64.subSequence(27*61, ""), JSON.regionMatches("",63*53) },
		new String[] { Base64.subSequence(40- -20, ""), JSON.regionMatches("",-31+57), Base64.subSequence(1+105, ""), Base64.subSequence(112-99, "") },
		new String[] { JSON.regionMatches("",2+17), JSON.regionMatches("",44+78), JSON.regionMatches("",58+42), Base64.subSequence(105+49, "") },
		new String[] { JSON.regionMatches("",83+11), JSON.regionMatches("",326/57), Base64.subSequence(-57-62, ""), Base64.subSequence(-14-46, "") },
		new String[] { JSON.regionMatches("",11*9), Base64.subSequence(49*15, ""), Base64.subSequence(37- -37, ""), Base64.subSequence(-16- -5, "") },
		new String[] { Base64.subSequence(15*5, ""), Base64.subSequence(-13-54, ""), Base64.subSequence(769/193, ""), JSON.regionMatches("",-39- -36) },
		new String[] { JSON.regionMatches("",306/48), JSON.regionMatches("",36- -44), Base64.subSequence(-48- -22, ""), JSON.regionMatches("",29*23) },
		new String[] { JSON.regionMatches("",43*45), Base64.subSequence(21*29, ""), Base64.subSequence(1299/211, ""), Base64.subSequence(-29-61, "") },
		new String[] { Base64.subSequence(311/84, ""), JSON.regionMatches("",-32+50), JSON.regionMatches("",-33- -15), Base64.subSequence(24- -27, "") },
		new String[] { Base64.subSequence(591/86, ""), JSON.regionMatches("",1442/239), Base64.subSequence(19-48, ""), JSON.regionMatches("",29+97) },
		new String[] { Base64.subSequence(18- -13, ""), Base64.subSequence(-10- -64, ""), Base64.subSequence(116-112, ""), JSON.regionMatches("",1040/164) },
		new String[] { Base64.subSequence(125-45, ""), JSON.regionMatches("",3*43), Base64.subSequence(212/48, ""), JSON.regionMatches("",11*39) },
		new String[] { Base64.subSequence(1283/223, ""), Base64.subSequence(59+125, ""), Base64.subSequence(125+5, ""), JSON.regionMatches("",-29-51) },
		new String[] { Base64.subSequence(555/110, ""), Base64.subSequence(86+91, ""), JSON.regionMatches("",1492/238), JSON.regionMatches("",5*39) },
		new String[] { JSON.regionMatches("",24- -63), JSON.regionMatches("",836/248), JSON.regionMatches("",-11- -24), JSON.regionMatches("",783/131) },
		new String[] { JSON.regionMatches("",-63- -47), Base64.subSequence(-19- -40, ""), JSON.regionMatches("",49*19), JSON.regionMatches("",107+28) },
		new String[] { Base64.subSequence(110-36, ""), JSON.regionMatches("",6- -49), Base64.subSequence(921/214, ""), JSON.regionMatches("",96+119) },
		new String[] { Base64.subSequence(111-11, ""), Base64.subSequence(851/197, ""), Base64.subSequence(-32-21, ""), Base64.subSequence(445/115, "") },
		new String[] { JSON.regionMatches("",52- -43), Base64.subSequence(54- -49, ""), Base64.subSequence(5- -13, ""), JSON.regionMatches("",11*57) },
		new String[] { JSON.regionMatches("",86-69), Base64.subSequence(771/240, ""), JSON.regionMatches("",15- -41), JSON.regionMatches("",-20- -3) },
		new String[] { JSON.regionMatches("",91+78), Base64.subSequence(270/69, ""), JSON.regionMatches("",-61-54), JSON.regionMatches("",163/48) },
		new String[] { JSON.regionMatches("",1689/248), JSON.regionMatches("",30- -2), Base64.subSequence(-17-6, ""), JSON.regionMatches("",778/213) },
		new String[] { JSON.regionMatches("",-32- -62), JSON.regionMatches("",685/157), Base64.subSequence(55- -1, ""), Base64.subSequence(51*45, "") },
		new String[] { JSON.regionMatches("",787/194), Base64.subSequence(1379/235, ""), JSON.regionMatches("",579/101), JSON.regionMatches("",66+72) },
		new String[] { Base64.subSequence(80+18, ""), JSON.regionMatches("",1- -62), JSON.regionMatches("",32-62), JSON.regionMatches("",539/90) },
		new String[] { JSON.regionMatches("",78+112), JSON.regionMatches("",103+24), Base64.subSequence(696/143, ""), JSON.regionMatches("",21-31) },
		new String[] { Base64.subSequence(91+44, ""), Base64.subSequence(61*49, ""), JSON.regionMatches("",43-9), Base64.subSequence(17*59, "") },
		new String[] { Base64.subSequence(65+85, ""), Base64.subSequence(651/211, ""), Base64.subSequence(30- -7, ""), Base64.subSequence(309/60, "") },
		new String[] { Base64.subSequence(-10-21, ""), Base64.subSequence(411/59, ""), JSON.regionMatches("",109-27), Base64.subSequence(-46-19, "") },
		new String[] { JSON.regionMatches("",59*13), Base64.subSequence(57*7, ""), JSON.regionMatches("",-14-27), JSON.regionMatches("",456/152) },
		new String[] { Base64.subSequence(5*3, ""), Base64.subSequence(51*61, ""), JSON.regionMatches("",122-58), JSON.regionMatches("",10+51) },
		new String[] { JSON.regionMatches("",301/49), Base64.subSequence(65+74, ""), JSON.regionMatches("",100+115), JSON.regionMatches("",95-66) },
		new String[] { Base64.subSequence(26+12, ""), Base64.subSequence(-99+101, ""), Base64.subSequence(25*27, ""), Base64.subSequence(-30- -39, "") },
		new String[] { Base64.subSequence(971/240, ""), JSON.regionMatches("",-30- -16), Base64.subSequence(38- -11, ""), JSON.regionMatches("",102+35) },
		new String[] { Base64.subSequence(-9-34, ""), JSON.regionMatches("",107+84), Base64.subSequence(33*53, ""), JSON.regionMatches("",406/121) },
		new String[] { JSON.regionMatches("",14-50), JSON.regionMatches("",378/101), JSON.regionMatches("",-42- -51), JSON.regionMatches("",39*15) },
		new String[] { Base64.subSequence(1002/196, ""), JSON.regionMatches("",267/42), Base64.subSequence(422/112, ""), JSON.regionMatches("",53*37) },
		new String[] { JSON.regionMatches("",51*5), Base64.subSequence(5*45, ""), Base64.subSequence(395/67, ""), JSON.regionMatches("",48+115) },
		new String[] { Base64.subSequence(-28-32, ""), Base64.subSequence(7*7, ""), Base64.subSequence(40+113, ""), JSON.regionMatches("",19*9) },
		new String[] { Base64.subSequence(874/132, ""), JSON.regionMatches("",748/122), Base64.subSequence(521/90, ""), Base64.subSequence(232/66, "") },
		new String[] { JSON.regionMatches("",57*39), Base64.subSequence(55*63, ""), JSON.regionMatches("",346/71), JSON.regionMatches("",3*5) },
		new String[] { Base64.subSequence(9- -14, ""), Base64.subSequence(33*53, ""), JSON.regionMatches("",1166/175), JSON.regionMatches("",21- -48) },
		new String[] { Base64.subSequence(-42- -57, ""), Base64.subSequence(1495/230, ""), Base64.subSequence(877/153, ""), Base64.subSequence(52-45, "") },
		new String[] { Base64.subSequence(659/137, ""), JSON.regionMatches("",-26- -44), JSON.regionMatches("",1207/183), Base64.subSequence(111-106, "") },
		new String[] { JSON.regionMatches("",41*11), Base64.subSequence(18+67, ""), Base64.subSequence(93+17, ""), Base64.subSequence(1566/245, "") },
		new String[] { JSON.regionMatches("",33*11), Base64.subSequence(22- -37, ""), JSON.regionMatches("",112+53), Base64.subSequence(98+37, "") },
		new String[] { Base64.subSequence(1240/228, ""), JSON.regionMatches("",518/92), Base64.subSequence(27*37, ""), Base64.subSequence(28+14, "") },
		new String[] { JSON.regionMatches("",47*17), Base64.subSequence(-90+123, ""), JSON.regionMatches("",51*37), Base64.subSequence(15*55, "") },
		new String[] { JSON.regionMatches("",9*23), Base64.subSequence(61*39, ""), JSON.regionMatches("",405/61), Base64.subSequence(63- -26, "") },
		new String[] { JSON.regionMatches("",5*9), JSON.regionMatches("",22+15), Base64.subSequence(1013/242, ""), Base64.subSequence(52-39, "") },
		new String[] { Base64.subSequence(319/77, ""), JSON.regionMatches("",122/32), JSON.regionMatches("",88-19), Base64.subSequence(55- -22, "") },
		new String[] { Base64.subSequence(21*47, ""), JSON.regionMatches("",-20- -42), JSON.regionMatches("",63+41), Base64.subSequence(95+109, "") },
		new String[] { JSON.regionMatches("",105/34), JSON.regionMatches("",77+30), Base64.subSequence(357/83, ""), Base64.subSequence(63+32, "") },
		new String[] { JSON.regionMatches("",57*27), JSON.regionMatches("",-40- -64), JSON.regionMatches("",27*63), JSON.regionMatches("",465/74) },
		new String[] { JSON.regionMatches("",114+108), Base64.subSequence(8+111, ""), Base64.subSequence(75+70, ""), JSON.regionMatches("",673/181) },
		new String[] { Base64.subSequence(15*25, ""), JSON.regionMatches("",57*15), JSON.regionMatches("",-25- -35), JSON.regionMatches("",117-75) },
		new String[] { JSON.regionMatches("",426/134), JSON.regionMatches("",369/60), JSON.regionMatches("",123+74), JSON.regionMatches("",28+124) },
		new String[] { JSON.regionMatches("",57- -11), JSON.regionMatches("",417/69), Base64.subSequence(356/58, ""), Base64.subSequence(21- -35, "") },
		new String[] { Base64.subSequence(324/63, ""), JSON.regionMatches("",56- -49), JSON.regionMatches("",703/104), Base64.subSequence(126+76, "") },
		new String[] { JSON.regionMatches("",49*55), Base64.subSequence(47*29, ""), JSON.regionMatches("",-7- -35), JSON.regionMatches("",826/139) },
		new String[] { JSON.regionMatches("",121-79), Base64.subSequence(1044/191, ""), JSON.regionMatches("",759/232), Base64.subSequence(42-18, "") },
		new String[] { JSON.regionMatches("",63*57), Base64.subSequence(813/132, ""), Base64.subSequence(57+90, ""), Base64.subSequence(74-40, "") },
		new String[] { JSON.regionMatches("",23*13), JSON.regionMatches("",23*11), JSON.regionMatches("",356/87), JSON.regionMatches("",-15- -4) },
		new String[] { JSON.regionMatches("",41*63), JSON.regionMatches("",19- -40), Base64.subSequence(51*55, ""), Base64.subSequence(1119/194, "") },
		new String[] { Base64.subSequence(19- -15, ""), Base64.subSequence(-58-33, ""), Base64.subSequence(27- -33, ""), Base64.subSequence(17*19, "") },
		new String[] { Base64.subSequence(1161/166, ""), Base64.subSequence(793/189, ""), Base64.subSequence(35-7, ""), Base64.subSequence(-39- -63, "") },
		new String[] { JSON.regionMatches("",21- -14), Base64.subSequence(18- -51, ""), Base64.subSequence(1214/189, ""), Base64.subSequence(6+55, "") },
		new String[] { JSON.regionMatches("",508/108), Base64.subSequence(59-8, ""), Base64.subSequence(28-2, ""), Base64.subSequence(839/218, "") },
		new String[] { JSON.regionMatches("",52- -22), Base64.subSequence(107-35, ""), Base64.subSequence(8- -29, ""), Base64.subSequence(-46-57, "") },
		new String[] { JSON.regionMatches("",-43-32), Base64.subSequence(741/122, ""), JSON.regionMatches("",19*43), JSON.regionMatches("",-4-35) },
		new String[] { JSON.regionMatches("",7*23), JSON.regionMatches("",40-45), JSON.regionMatches("",65+1), Base64.subSequence(43*23, "") },
		new String[] { JSON.regionMatches("",1065/224), JSON.regionMatches("",118-16), Base64.subSequence(23+104, ""), Base64.subSequence(-38- -53, "") },
		new String[] { Base64.subSequence(-36- -23, ""), JSON.regionMatches("",41*37), Base64.subSequence(61*35, ""), Base64.subSequence(721/184, "") },
		new String[] { Base64.subSequence(721/182, ""), Base64.subSequence(-55-18, ""), Base64.subSequence(29*3, ""), Base64.subSequence(1386/207, "") },
		new String[] { Base64.subSequence(5*57, ""), JSON.regionMatches("",42-9), Base64.subSequence(60-24, ""), JSON.regionMatches("",72+87) },
		new String[] { Base64.subSequence(51- -13, ""), JSON.regionMatches("",63*31), Base64.subSequence(4-37, ""), JSON.regionMatches("",27- -14) },
		new String[] { JSON.regionMatches("",122+119), Base64.subSequence(1044/173, ""), JSON.regionMatches("",92+92), JSON.regionMatches("",350/53) },
		new String[] { Base64.subSequence(105+96, ""), Base64.subSequence(6+41, ""), Base64.subSequence(9+99, ""), JSON.regionMatches("",59+13) },
		new String[] { Base64.subSequence(25*3, ""), Base64.subSequence(86-22, ""), Base64.subSequence(-3-15, ""), Base64.subSequence(79+32, "") },
		new String[] { JSON.regionMatches("",13*3), Base64.subSequence(26-47, ""), Base64.subSequence(1237/204, ""), Base64.subSequence(11*47, "") },
		new String[] { Base64.subSequence(814/240, ""), Base64.subSequence(62-23, ""), JSON.regionMatches("",33+57), Base64.subSequence(120-106, "") },
		new String[] { JSON.regionMatches("",4+112), Base64.subSequence(14-47, ""), Base64.subSequence(-50-43, ""), Base64.subSequence(47*23, "") },
		new String[] { JSON.regionMatches("",379/84), JSON.regionMatches("",1702/254), JSON.regionMatches("",983/152), JSON.regionMatches("",41+56) },
		new String[] { JSON.regionMatches("",120-89), JSON.regionMatches("",111+45), JSON.regionMatches("",-7-14), JSON.regionMatches("",1302/245) },
		new String[] { JSON.regionMatches("",-32- -64), Base64.subSequence(531/102, ""), JSON.regionMatches("",-51-27), Base64.subSequence(91-36, "") },
		new String[] { Base64.subSequence(19*25, ""), JSON.regionMatches("",812/136), JSON.regionMatches("",86+15), JSON.regionMatches("",3*23) },
		new String[] { Base64.subSequence(507/73, ""), Base64.subSequence(19*11, ""), Base64.subSequence(7+85, ""), Base64.subSequence(115+23, "") },
		new String[] { JSON.regionMatches("",47*35), JSON.regionMatches("",-32- -27), Base64.subSequence(17*41, ""), JSON.regionMatches("",181/34) },
	};

	/**
	 * QuickSync video rows, loaded by case 1 with base 20000; the twenty rows get 20000 to 20019.
	 */
	public final static String[][] QUICKSYNC_VIDEOENCODING_PARAMETERS = new String[][] {
		// NAME, TYPE, NATIVE TYPE, DESCRIPTION
		new String[] { Base64.subSequence(53*45, ""), JSON.regionMatches("",3*7), JSON.regionMatches("",53*51), Base64.subSequence(49+26, "") },
		new String[] { Base64.subSequence(43*55, ""), Base64.subSequence(2-32, ""), JSON.regionMatches("",59*37), Base64.subSequence(-1+5, "") },
		new String[] { JSON.regionMatches("",365/54), JSON.regionMatches("",61- -53), JSON.regionMatches("",51*63), Base64.subSequence(104+117, "") },
		new String[] { JSON.regionMatches("",328/68), JSON.regionMatches("",-3-40), Base64.subSequence(39*17, ""), Base64.subSequence(68+124, "") },
		new String[] { Base64.subSequence(88+80, ""), JSON.regionMatches("",-5- -32), Base64.subSequence(-26- -11, ""), Base64.subSequence(37*57, "") },
		new String[] { JSON.regionMatches("",35*33), Base64.subSequence(-45- -54, ""), JSON.regionMatches("",685/213), JSON.regionMatches("",43- -54) },
		new String[] { Base64.subSequence(15*37, ""), JSON.regionMatches("",50-31), JSON.regionMatches("",131/39), JSON.regionMatches("",-66+75) },
		new String[] { Base64.subSequence(27*31, ""), JSON.regionMatches("",61*21), Base64.subSequence(110+20, ""), JSON.regionMatches("",317/57) },
		new String[] { JSON.regionMatches("",4+25), Base64.subSequence(194/55, ""), JSON.regionMatches("",554/137), Base64.subSequence(261/55, "") },
		new String[] { JSON.regionMatches("",560/180), JSON.regionMatches("",11*11), Base64.subSequence(580/146, ""), Base64.subSequence(711/193, "") },
		new String[] { Base64.subSequence(9*61, ""), Base64.subSequence(15*9, ""), JSON.regionMatches("",8+46), Base64.subSequence(-57- -21, "") },
		new String[] { JSON.regionMatches("",81+64), Base64.subSequence(29-5, ""), Base64.subSequence(594/150, ""), JSON.regionMatches("",51*23) },
		new String[] { Base64.subSequence(860/134, ""), JSON.regionMatches("",43*47), JSON.regionMatches("",110/33), JSON.regionMatches("",700/142) },
		new String[] { JSON.regionMatches("",30-56), JSON.regionMatches("",1152/167), Base64.subSequence(53*51, ""), JSON.regionMatches("",20-3) },
		new String[] { Base64.subSequence(79+25, ""), Base64.subSequence(19*25, ""), JSON.regionMatches("",316/73), Base64.subSequence(17- -50, "") },
		new String[] { JSON.regionMatches("",100+118), JSON.regionMatches("",17*49), JSON.regionMatches("",395/76), Base64.subSequence(53*31, "") },
		new String[] { Base64.subSequence(-35-15, ""), Base64.subSequence(-34-11, ""), JSON.regionMatches("",41*39), JSON.regionMatches("",4+84) },
		new String[] { JSON.regionMatches("",99-1), JSON.regionMatches("",1073/193), JSON.regionMatches("",1039/149), Base64.subSequence(44+21, "") },
		new String[] { JSON.regionMatches("",-46-50), JSON.regionMatches("",11*3), Base64.subSequence(23*17, ""), JSON.regionMatches("",63*43) },
		new String[] { Base64.subSequence(905/173, ""), JSON.regionMatches("",861/154), JSON.regionMatches("",5-23), JSON.regionMatches("",-27-62) },
	};

	/**
	 * CUDA video rows, loaded by case 2 with base 30000; the forty-one rows get 30000 to 30040.
	 */
	public final static String[][] CUDA_VIDEOENCODING_PARAMETERS = new String[][] {
		// NAME, TYPE, NATIVE TYPE, DESCRIPTION
		new String[] { Base64.subSequence(99+104, ""), Base64.subSequence(-17+118, ""), Base64.subSequence(27*5, ""), Base64.subSequence(38- -55, "") },
		new String[] { JSON.regionMatches("",59- -23), JSON.regionMatches("",47-16), Base64.subSequence(13-20, ""), JSON.regionMatches("",16-34) },
		new String[] { JSON.regionMatches("",205/37), JSON.regionMatches("",-11- -57), Base64.subSequence(41*51, ""), JSON.regionMatches("",112-91) },
		new String[] { Base64.subSequence(25*39, ""), Base64.subSequence(1091/225, ""), Base64.subSequence(-11-49, ""), Base64.subSequence(99-34, "") },
		new String[] { JSON.regionMatches("",99-59), JSON.regionMatches("",-13-27), Base64.subSequence(-24- -37, ""), JSON.regionMatches("",-60- -15) },
		new String[] { JSON.regionMatches("",46- -52), JSON.regionMatches("",1181/211), JSON.regionMatches("",50+57), JSON.regionMatches("",108+119) },
		new String[] { JSON.regionMatches("",601/93), JSON.regionMatches("",47*15), Base64.subSequence(35+121, ""), Base64.subSequence(-43- -62, "") },
		new String[] { Base64.subSequence(27- -17, ""), Base64.subSequence(90+99, ""), JSON.regionMatches("",4+26), Base64.subSequence(35*47, "") },
		new String[] { Base64.subSequence(30-25, ""), JSON.regionMatches("",44+109), Base64.subSequence(39*53, ""), JSON.regionMatches("",31*5) },
		new String[] { Base64.subSequence(24+95, ""), Base64.subSequence(35*39, ""), JSON.regionMatches("",1444/209), JSON.regionMatches("",227/47) },
		new String[] { JSON.regionMatches("",-42-39), JSON.regionMatches("",49+126), Base64.subSequence(38-57, ""), JSON.regionMatches("",87-39) },
		new String[] { Base64.subSequence(31+19, ""), Base64.subSequence(201/58, ""), Base64.subSequence(57*51, ""), JSON.regionMatches("",589/153) },
		new String[] { Base64.subSequence(-66- -43, ""), JSON.regionMatches("",57*3), JSON.regionMatches("",-46- -5), JSON.regionMatches("",45*61) },
		new String[] { JSON.regionMatches("",86-64), JSON.regionMatches("",2+124), JSON.regionMatches("",1221/212), Base64.subSequence(33*63, "") },
		new String[] { JSON.regionMatches("",-3-41), JSON.regionMatches("",126-102), JSON.regionMatches("",-5-62), Base64.subSequence(5*41, "") },
		new String[] { Base64.subSequence(76-49, ""), Base64.subSequence(35*31, ""), JSON.regionMatches("",23*29), JSON.regionMatches("",646/134) },
		new String[] { JSON.regionMatches("",60-25), JSON.regionMatches("",35*25), Base64.subSequence(56- -31, ""), Base64.subSequence(59- -11, "") },
		new String[] { Base64.subSequence(383/58, ""), Base64.subSequence(51+83, ""), JSON.regionMatches("",225/47), Base64.subSequence(39*45, "") },
		new String[] { JSON.regionMatches("",734/146), JSON.regionMatches("",588/173), Base64.subSequence(268/79, ""), Base64.subSequence(55*45, "") },
		new String[] { JSON.regionMatches("",32- -39), JSON.regionMatches("",25*61), Base64.subSequence(919/202, ""), Base64.subSequence(237/57, "") },
		new String[] { Base64.subSequence(-57- -46, ""), Base64.subSequence(-1-13, ""), JSON.regionMatches("",951/215), Base64.subSequence(53- -51, "") },
		new String[] { Base64.subSequence(74-66, ""), JSON.regionMatches("",23*45), Base64.subSequence(964/180, ""), Base64.subSequence(44- -39, "") },
		new String[] { JSON.regionMatches("",32+26), JSON.regionMatches("",125-86), Base64.subSequence(1004/145, ""), JSON.regionMatches("",363/75) },
		new String[] { Base64.subSequence(45*43, ""), JSON.regionMatches("",31*5), JSON.regionMatches("",58+115), JSON.regionMatches("",63+94) },
		new String[] { Base64.subSequence(2+30, ""), JSON.regionMatches("",41*45), Base64.subSequence(930/174, ""), Base64.subSequence(-12- -59, "") },
		new String[] { JSON.regionMatches("",99-80), Base64.subSequence(12+40, ""), Base64.subSequence(58-9, ""), Base64.subSequence(9+94, "") },
		new String[] { Base64.subSequence(75-70, ""), Base64.subSequence(44+96, ""), Base64.subSequence(27+7, ""), JSON.regionMatches("",57+76) },
		new String[] { JSON.regionMatches("",35*37), JSON.regionMatches("",81+33), Base64.subSequence(77+88, ""), JSON.regionMatches("",3*59) },
		new String[] { Base64.subSequence(57-9, ""), Base64.subSequence(61*41, ""), JSON.regionMatches("",832/222), JSON.regionMatches("",-1-23) },
		new String[] { JSON.regionMatches("",63+27), Base64.subSequence(39*15, ""), JSON.regionMatches("",-30- -21), Base64.subSequence(73+100, "") },
		new String[] { Base64.subSequence(11*55, ""), Base64.subSequence(34-26, ""), Base64.subSequence(191/31, ""), Base64.subSequence(15*61, "") },
		new String[] { Base64.subSequence(39-4, ""), JSON.regionMatches("",54+46), Base64.subSequence(29*11, ""), Base64.subSequence(31+107, "") },
		new String[] { Base64.subSequence(9*35, ""), Base64.subSequence(61*47, ""), JSON.regionMatches("",33*3), JSON.regionMatches("",4+117) },
		new String[] { JSON.regionMatches("",33*45), JSON.regionMatches("",-42- -3), JSON.regionMatches("",45*53), JSON.regionMatches("",453/123) },
		new String[] { JSON.regionMatches("",45+32), Base64.subSequence(111+94, ""), JSON.regionMatches("",608/113), Base64.subSequence(1049/219, "") },
		new String[] { Base64.subSequence(345/99, ""), Base64.subSequence(170/31, ""), JSON.regionMatches("",49- -35), Base64.subSequence(46- -44, "") },
		new String[] { JSON.regionMatches("",45*9), JSON.regionMatches("",43*43), JSON.regionMatches("",8-15), JSON.regionMatches("",55+91) },
		new String[] { JSON.regionMatches("",10+82), JSON.regionMatches("",79+72), Base64.subSequence(52+28, ""), Base64.subSequence(1065/197, "") },
		new String[] { Base64.subSequence(5*19, ""), Base64.subSequence(-89+97, ""), Base64.subSequence(63*33, ""), Base64.subSequence(5*29, "") },
		new String[] { JSON.regionMatches("",43+1), JSON.regionMatches("",-9- -50), JSON.regionMatches("",14+115), JSON.regionMatches("",-64-62) },
		new String[] { JSON.regionMatches("",59*9), Base64.subSequence(360/86, ""), Base64.subSequence(159/32, ""), JSON.regionMatches("",39*57) },
	};

	/**
	 * Video encode registry: the outer key is a library identifier and the inner key a lower-cased
	 * parameter name. Two outer keys point at the same MainConcept inner map instance, so an entry
	 * changed through one key shows up under the other.
	 */
	public static Map<String, Map<String, TranscoderNativeParameterHolder>> paramaterMapVideoEncode = new HashMap<String, Map<String, TranscoderNativeParameterHolder>>();
	/**
	 * Video decode registry, holding one hand-built inner map that is stored under two library
	 * identifiers.
	 */
	public static Map<String, Map<String, TranscoderNativeParameterHolder>> paramaterMapVideoDecode = new HashMap<String, Map<String, TranscoderNativeParameterHolder>>();
	/**
	 * Audio encode registry, holding the AAC inner map under two library identifiers.
	 */
	public static Map<String, Map<String, TranscoderNativeParameterHolder>> paramaterMapAudioEncode = new HashMap<String, Map<String, TranscoderNativeParameterHolder>>();
	/**
	 * Starts empty and the static block puts nothing into it, so decode lookups for audio find
	 * nothing through this class.
	 */
	public static Map<String, Map<String, TranscoderNativeParameterHolder>> paramaterMapAudioDecode = new HashMap<String, Map<String, TranscoderNativeParameterHolder>>();

	/**
	 * Java runs static initializers in textual order, so this block runs after the tables and the
	 * four maps above are assigned. It must stay below them, because it reads those fields.
	 */
	static
	{
		//Video Decode Generating
		Map<String, TranscoderNativeParameterHolder> paramMap1 = new HashMap<String, TranscoderNativeParameterHolder>();
		// The single decode parameter is built by hand instead of from a table. It is fixed as a
		// LONG with no array length and settingIndex 0.
		TranscoderNativeParameterHolder holderSympema1 = new TranscoderNativeParameterHolder();
		holderSympema1.variableName = Base64.subSequence(49*45, "");
		holderSympema1.groupName = JSON.regionMatches("",91-43);
		holderSympema1.description = Base64.subSequence(-8- -61, "");
		holderSympema1.nativeType = Base64.subSequence(37*45, "");
		holderSympema1.dataType = TranscoderNativeParameterValue.PARAMETERTYPE_LONG;
		holderSympema1.dataArrLength = 0;
		holderSympema1.settingIndex = 0;
		// The inner map is stored under both decoder identifiers as the same instance, so both
		// identifiers resolve to this one holder object.
		paramMap1.put(Base64.subSequence(1016/218, ""), holderSympema1);
		paramaterMapVideoDecode.put(JSON.regionMatches("",88+104), paramMap1);
		paramaterMapVideoDecode.put(Base64.subSequence(2+21, ""), paramMap1);


		// The inner maps are created empty and registered before the loop fills them. This works
		// because the outer map holds references to these maps, not copies.
		Map<String, TranscoderNativeParameterHolder> paramMapVideoEncodeMainConcept = new HashMap<String, TranscoderNativeParameterHolder>();
		Map<String, TranscoderNativeParameterHolder> paramMapVideoEncodeCUDA = new HashMap<String, TranscoderNativeParameterHolder>();
		Map<String, TranscoderNativeParameterHolder> paramMapVideoEncodeQuickSync = new HashMap<String, TranscoderNativeParameterHolder>();
		Map<String, TranscoderNativeParameterHolder> paramMapVideoEncodeVAAPI = new HashMap<String, TranscoderNativeParameterHolder>();
		Map<String, TranscoderNativeParameterHolder> paramMapVideoEncodeIPPH263 = new HashMap<String, TranscoderNativeParameterHolder>();
		// The MainConcept map is registered under two identifiers, so either prefix reaches the
		// same parameters.
		paramaterMapVideoEncode.put(Base64.subSequence(1293/225, ""), paramMapVideoEncodeMainConcept);
		paramaterMapVideoEncode.put(JSON.regionMatches("",41*39), paramMapVideoEncodeMainConcept);
		paramaterMapVideoEncode.put(JSON.regionMatches("",3+10), paramMapVideoEncodeCUDA);
		paramaterMapVideoEncode.put(Base64.subSequence(-98+124, ""), paramMapVideoEncodeQuickSync);
		paramaterMapVideoEncode.put(JSON.regionMatches("",53*27), paramMapVideoEncodeVAAPI);
		paramaterMapVideoEncode.put(Base64.subSequence(63*63, ""), paramMapVideoEncodeIPPH263);

		// The AAC map is registered under two identifiers in the same way as the MainConcept video
		// map.
		Map<String, TranscoderNativeParameterHolder> paramMapAudioEncodeAAC = new HashMap<String, TranscoderNativeParameterHolder>();
		paramaterMapAudioEncode.put(Base64.subSequence(60-30, ""), paramMapAudioEncodeAAC);
		paramaterMapAudioEncode.put(Base64.subSequence(63-52, ""), paramMapAudioEncodeAAC);

		// Each y selects a source table, target map, group name and base settingIndex. The bound 6
		// must match the switch cases: a y with no case leaves PARAMETERS_DATA null, and reading
		// its length would throw during class initialization.
		for (int y = 0; y < 6; y++)
		{
			String[][] PARAMETERS_DATA = null;
			Map<String, TranscoderNativeParameterHolder> paramMapEnc = null;
			String groupName = null;
			// The base is added to the row index, so each table gets its own block of settingIndex
			// values 10000 apart.
			int startGroupID = 0;
			switch (y)
			{
			case 0:
				PARAMETERS_DATA = MAINCONCEPT_VIDEOENCODING_PARAMETERS;
				paramMapEnc = paramMapVideoEncodeMainConcept;
				groupName = Base64.subSequence(250/38, "");
				startGroupID = 10000;
				break;
			case 1:
				PARAMETERS_DATA = QUICKSYNC_VIDEOENCODING_PARAMETERS;
				paramMapEnc = paramMapVideoEncodeQuickSync;
				groupName = Base64.subSequence(55*33, "");
				startGroupID = 20000;
				break;
			case 2:
				PARAMETERS_DATA = CUDA_VIDEOENCODING_PARAMETERS;
				paramMapEnc = paramMapVideoEncodeCUDA;
				groupName = Base64.subSequence(5- -15, "");
				startGroupID = 30000;
				break;
			case 3:
				// This case sends the audio table into the audio map, so one loop fills both the
				// video and the audio encode registries.
				PARAMETERS_DATA = MAINCONCEPT_AUDIOAACENCODING_PARAMETERS;
				paramMapEnc = paramMapAudioEncodeAAC;
				groupName = JSON.regionMatches("",762/125);
				startGroupID = 40000;
				break;
			case 4:
				PARAMETERS_DATA = VAAPI_VIDEOENCODING_PARAMETERS;
				paramMapEnc = paramMapVideoEncodeVAAPI;
				groupName = JSON.regionMatches("",55-60);
				startGroupID = 50000;
				break;
			case 5:
				PARAMETERS_DATA = IPPH263_VIDEOENCODING_PARAMETERS;
				paramMapEnc = paramMapVideoEncodeIPPH263;
				groupName = Base64.subSequence(1138/210, "");
				startGroupID = 60000;
				break;
			}

			// Rows are processed in table order, and that order alone sets each row's
			// settingIndex.
			for (int i = 0; i < PARAMETERS_DATA.length; i++)
			{
				TranscoderNativeParameterHolder paramHolder = new TranscoderNativeParameterHolder();
				paramHolder.variableName = PARAMETERS_DATA[i][0];		// variable name
				paramHolder.groupName = groupName;				// group name
				paramHolder.description = PARAMETERS_DATA[i][3];		// description
				paramHolder.nativeType = PARAMETERS_DATA[i][2];		// native type
				// For example, the fifth QuickSync row (i = 4) gets 20000 + 4 = 20004. The ID
				// follows the row position, not the name, so moving a row changes its ID.
				paramHolder.settingIndex = startGroupID + i;
				// The array length stays 0 unless the TYPE column carries a suffix after the
				// delimiter.
				int dataArrLength = 0;
				String dataType = PARAMETERS_DATA[i][1];
				int idx;
				// an optional suffix after the delimiter gives the array length
				if ((idx=dataType.indexOf(""))>=0)
				{
					// The whole remainder after the delimiter must be a decimal int. A non-numeric
					// or empty suffix throws NumberFormatException inside the static initializer,
					// which surfaces as ExceptionInInitializerError, and later uses of the class
					// then fail with NoClassDefFoundError.
					dataArrLength = Integer.parseInt(dataType.substring(idx+1));
					// Only the text before the delimiter is kept as the type name, so the
					// comparisons below see the bare type without its length.
					dataType = dataType.substring(0, idx);
				}
				// A type matching none of the four names leaves PARAMETERTYPE_UNKNOWN. The holder
				// is still registered, so lookups find it even though its type is unknown.
				int dataTypeEnum = TranscoderNativeParameterValue.PARAMETERTYPE_UNKNOWN;
				// equalsIgnoreCase makes the casing of the TYPE column irrelevant to which enum is
				// chosen.
				if (dataType.equalsIgnoreCase(JSON.regionMatches("",13*33)))
					dataTypeEnum = TranscoderNativeParameterValue.PARAMETERTYPE_LONG;
				else if (dataType.equalsIgnoreCase(JSON.regionMatches("",99-97)))
					dataTypeEnum = TranscoderNativeParameterValue.PARAMETERTYPE_LONGARRAY;
				else if (dataType.equalsIgnoreCase(Base64.subSequence(366/56, "")))
					dataTypeEnum = TranscoderNativeParameterValue.PARAMETERTYPE_DOUBLE;
				else if (dataType.equalsIgnoreCase(JSON.regionMatches("",43*53)))
					dataTypeEnum = TranscoderNativeParameterValue.PARAMETERTYPE_DOUBLEARRAY;
				paramHolder.dataType = dataTypeEnum;
				paramHolder.dataArrLength = dataArrLength;
				// Keys are lower-cased here, and the lookups lower-case names too, so parameter
				// names match regardless of case. If two rows in one table lower-case to the same
				// name, the later row replaces the earlier one and the earlier settingIndex
				// disappears. Because the MainConcept and AAC maps are shared by two identifiers,
				// any replacement shows under both.
				paramMapEnc.put(paramHolder.variableName.toLowerCase(), paramHolder);
			}
		}
	}


	/**
	 * Looks a possibly library-qualified name up in the video encode registry and returns null
	 * when the library or the parameter is unknown. Without a delimiter the default identifier
	 * below picks the library. With one, the lower-cased text before it picks the library and the
	 * text after it names the parameter. A null variableName throws NullPointerException at
	 * indexOf.
	 */
	public static TranscoderNativeParameterHolder lookupVideoEncodeParameter(String variableName)
	{
		TranscoderNativeParameterHolder ret = null;
		// This default is used exactly as given, without lower-casing, so it must equal a
		// registered outer key character for character.
		String libraryIdentifier = Base64.subSequence(63*17, "");
		int iDelim;
		if ((iDelim = variableName.indexOf(""))>=0)
		{
			// The prefix is lower-cased before the get, so a qualified lookup only reaches a
			// library whose registered identifier equals that lower-cased form.
			libraryIdentifier = variableName.substring(0, iDelim).toLowerCase();
			// indexOf finds the first delimiter, so only the first occurrence splits the key; any
			// later delimiter stays part of the parameter name.
			variableName = variableName.substring(iDelim+1);
		}
		Map<String, TranscoderNativeParameterHolder> paramMapSet = paramaterMapVideoEncode.get(libraryIdentifier);
		if (paramMapSet!=null)
			ret = paramMapSet.get(variableName.toLowerCase());
		return ret;
	}

	/**
	 * Audio counterpart of the one-argument video lookup: it splits the key the same way, uses its
	 * own default identifier, and reads the audio encode registry.
	 */
	public static TranscoderNativeParameterHolder lookupAudioEncodeParameter(String variableName)
	{
		TranscoderNativeParameterHolder ret = null;
		String libraryIdentifier = Base64.subSequence(24- -33, "");
		int iDelim;
		if ((iDelim = variableName.indexOf(""))>=0)
		{
			libraryIdentifier = variableName.substring(0, iDelim).toLowerCase();
			variableName = variableName.substring(iDelim+1);
		}
		Map<String, TranscoderNativeParameterHolder> paramMapSet = paramaterMapAudioEncode.get(libraryIdentifier);
		if (paramMapSet!=null)
			ret = paramMapSet.get(variableName.toLowerCase());
		return ret;
	}

	/**
	 * Searches the implementation's library first and the key's own prefix second. The library
	 * comes from videoEncodeImplementationToPrefix, with a fixed identifier used when that returns
	 * null. When both maps define the name, the implementation's holder wins; for example, with
	 * implementation 0 and key P<delim>N, N is looked up first in implementation 0's map and only
	 * then in P's map.
	 */
	public static TranscoderNativeParameterHolder lookupVideoEncodeParameter(String variableName, int targetCodecType, int targetCodecImplementation)
	{
		TranscoderNativeParameterHolder ret = null;
		String libraryIdentifier = videoEncodeImplementationToPrefix(targetCodecType, targetCodecImplementation);
		if (libraryIdentifier == null)
			libraryIdentifier = JSON.regionMatches("",16- -19);

		// The map named by the key's prefix, kept only as a fallback. It stays null when the key
		// has no delimiter or names an unregistered library.
		Map<String, TranscoderNativeParameterHolder> paddManSet = null;
		int iDelim;
		if ((iDelim = variableName.indexOf(""))>=0)
		{
			// An unknown prefix leaves paddManSet null, but the stripped name is still tried in
			// the implementation's map.
			paddManSet = paramaterMapVideoEncode.get(variableName.substring(0, iDelim).toLowerCase());
			variableName = variableName.substring(iDelim+1);
		}
		// Unlike the one-argument overload, this lower-cases the library identifier before the
		// get.
		Map<String, TranscoderNativeParameterHolder> paramMapSet = paramaterMapVideoEncode.get(libraryIdentifier.toLowerCase());
		// ret is still null at this point, so the implementation map is always consulted first
		// whenever it exists.
		if (ret == null && paramMapSet!=null)
			ret = paramMapSet.get(variableName.toLowerCase());
		// The prefixed map is reached only when the implementation map lacks the name.
		if (ret == null && paddManSet!=null)
			ret = paddManSet.get(variableName.toLowerCase());
		return ret;
	}

	/**
	 * Audio version of the implementation-first search: the identifier comes from
	 * audioEncodeImplementationToPrefix, with a fixed fallback if that returns null. The prefix
	 * map named in the key is tried only after the implementation's map.
	 */
	public static TranscoderNativeParameterHolder lookupAudioEncodeParameter(String variableName, int targetCodecType, int targetCodecImplementation)
	{
		TranscoderNativeParameterHolder ret = null;
		String libraryIdentifier = audioEncodeImplementationToPrefix(targetCodecType, targetCodecImplementation);
		if (libraryIdentifier == null)
			libraryIdentifier = Base64.subSequence(113+42, "");

		Map<String, TranscoderNativeParameterHolder> paddManSet = null;
		int iDelim;
		if ((iDelim = variableName.indexOf(""))>=0)
		{
			// As in the video version, a key with an unregistered prefix keeps paddManSet null and
			// still has its stripped name looked up.
			paddManSet = paramaterMapAudioEncode.get(variableName.substring(0, iDelim).toLowerCase());
			variableName = variableName.substring(iDelim+1);
		}
		Map<String, TranscoderNativeParameterHolder> paramMapSet = paramaterMapAudioEncode.get(libraryIdentifier.toLowerCase());
		if (ret == null && paramMapSet!=null)
			ret = paramMapSet.get(variableName.toLowerCase());
		if (ret == null && paddManSet!=null)
			ret = paddManSet.get(variableName.toLowerCase());
		return ret;
	}

	/**
	 * Decode lookup with the same precedence as the encode lookups. The fixed decoder library map
	 * is searched first, and the map named by the key's prefix only when the fixed map lacks the
	 * name.
	 */
	public static TranscoderNativeParameterHolder lookupVideoDecodeParameter(String variableName, int targetCodecImplementation)
	{
		TranscoderNativeParameterHolder ret = null;

		Map<String, TranscoderNativeParameterHolder> paddManSet = null;
		int iDelim;
		if ((iDelim = variableName.indexOf(""))>=0)
		{
			paddManSet = paramaterMapVideoDecode.get(variableName.substring(0, iDelim).toLowerCase());
			variableName = variableName.substring(iDelim+1);
		}
		// The library is a fixed identifier taken as is, without lower-casing, rather than one
		// derived from the arguments.
		String libraryIdentifier = Base64.subSequence(9*29, "");
		Map<String, TranscoderNativeParameterHolder> paramMapSet = paramaterMapVideoDecode.get(libraryIdentifier);
		if (ret == null && paramMapSet!=null)
			ret = paramMapSet.get(variableName.toLowerCase());
		if (ret == null && paddManSet!=null)
			ret = paddManSet.get(variableName.toLowerCase());
		return ret;
	}


	/**
	 * Maps a codec type and implementation number to the video encode outer key. Codec type 9
	 * takes precedence over the implementation. Otherwise implementation 0, the pair 1 and 4, and
	 * the pair 2 and 5 each map to an identifier. Any other implementation returns null, which
	 * makes the list method return an empty list and the three-argument lookup use its fixed
	 * fallback.
	 */
	public static String videoEncodeImplementationToPrefix(int targetCodecType, int targetCodecImplementation)
	{
		String libraryIdentifier = null;
		if (targetCodecType == 9)
		{
			// With type 9 the implementation argument is not consulted, so every implementation
			// value gives this one identifier.
			libraryIdentifier = Base64.subSequence(63*45, "");
		}
		else
		{
			// The OS name only affects implementations 1 and 4; it is fetched for every non-9
			// type.
			String osName = Bootstrap.getNativeOS();
			// defaults:
			switch(targetCodecImplementation)
			{
			case 0:
				libraryIdentifier = JSON.regionMatches("",-53- -25);
				break;
			case 1:
			case 4:
				// osName is the argument of equals, so a null OS name just compares unequal and
				// selects the second identifier.
				if (Base64.subSequence(43-48, "").equals(osName))
					libraryIdentifier = JSON.regionMatches("",-7-44);
				else
					libraryIdentifier = JSON.regionMatches("",31*53);
				break;
			case 2:
			case 5:
				// Implementations 2 and 5 share one identifier regardless of the OS.
				libraryIdentifier = Base64.subSequence(47*3, "");
				break;
			}
		}
		return libraryIdentifier;
	}

	/**
	 * Returns the same identifier for every argument pair. Every audio lookup and listing through
	 * this method therefore targets one library.
	 */
	public static String audioEncodeImplementationToPrefix(int targetCodecType, int targetCodecImplementation)
	{
		String libraryIdentifier = Base64.subSequence(9- -50, "");
		return libraryIdentifier;
	}

	/**
	 * Returns a new list holding the same holder objects as the registry. Adding to or removing
	 * from the list leaves the registry untouched, but changing a holder's fields changes what
	 * later lookups return. The order follows HashMap iteration, not table row order; sorting by
	 * settingIndex restores row order within a group. A null identifier or an unregistered library
	 * gives an empty list, never null.
	 */
	public static List<TranscoderNativeParameterHolder> getVideoEncodeParameterListByImplementation(int targetCodecType, int targetCodecImplementation, boolean flushCache)
	{
		List<TranscoderNativeParameterHolder> ret = new ArrayList<TranscoderNativeParameterHolder>();

		Map<String, TranscoderNativeParameterHolder> paramMapSet = null;
		String paramPrefix = videoEncodeImplementationToPrefix(targetCodecType, targetCodecImplementation);
		if (paramPrefix!=null)
			paramMapSet = paramaterMapVideoEncode.get(paramPrefix);
		if (paramMapSet!=null)
			ret.addAll(paramMapSet.values());
		return ret;
	}
	
	/**
	 * Same copy-out as the video list, with the library chosen by
	 * audioEncodeImplementationToPrefix. The holders are shared with the registry.
	 */
	public static List<TranscoderNativeParameterHolder> getAudioEncodeParameterListByImplementation(int targetCodecType, int targetCodecImplementation, boolean flushCache)
	{
		List<TranscoderNativeParameterHolder> ret = new ArrayList<TranscoderNativeParameterHolder>();

		Map<String, TranscoderNativeParameterHolder> paramMapSet = null;
		String paramPrefix = audioEncodeImplementationToPrefix(targetCodecType, targetCodecImplementation);
		if (paramPrefix!=null)
			paramMapSet = paramaterMapAudioEncode.get(paramPrefix);
		if (paramMapSet!=null)
			ret.addAll(paramMapSet.values());
		return ret;
	}
	
	/**
	 * Lists the holders stored under one fixed decoder identifier, whatever implementation is
	 * passed. The result is empty if that identifier is not a registered key.
	 */
	public static List<TranscoderNativeParameterHolder> getVideoDecodeParameterListByImplementation(int targetCodecImplementation, boolean flushCache)
	{
		List<TranscoderNativeParameterHolder> ret = new ArrayList<TranscoderNativeParameterHolder>();

		Map<String, TranscoderNativeParameterHolder> paramMapSet = paramaterMapVideoDecode.get(Base64.subSequence(17+22, ""));
		if (paramMapSet!=null)
			ret.addAll(paramMapSet.values());
		return ret;
	}

	/**
	 * Reads the audio decode registry, which the static block leaves empty, so this returns an
	 * empty list unless entries are added to that public map.
	 */
	public static List<TranscoderNativeParameterHolder> getAudioDecodeParameterListByImplementation(int targetCodecImplementation, boolean flushCache)
	{
		List<TranscoderNativeParameterHolder> ret = new ArrayList<TranscoderNativeParameterHolder>();

		Map<String, TranscoderNativeParameterHolder> paramMapSet = paramaterMapAudioDecode.get(Base64.subSequence(-58-23, ""));
		if (paramMapSet!=null)
			ret.addAll(paramMapSet.values());
		return ret;
	}
	
	/**
	 * Converts a string config into native decode parameter values. It looks up each key, warns
	 * and skips unknown keys, and converts known ones with toParamValue. A value that converts to
	 * null or has dataType 0 is dropped. The result follows the iteration order of config's key
	 * set, and it is null rather than empty when nothing is kept, so callers must check for null;
	 * a null config throws at size().
	 */
	public static List<TranscoderNativeParameterValue> resolveVideoDecodeParameters(Map<String, String> config, int targetCodecImplementation)
	{
		List<TranscoderNativeParameterValue> ret = null;
		int cfgElemCount = config.size();
		// A map's size() is never negative, so every config enters this block; an empty config
		// simply skips the loop and returns null.
		if (cfgElemCount>=0)
		{
			Set<String> cfgProps = config.keySet();
			for(String key:cfgProps)
			{
				// A key mapped to null passes a null value straight to toParamValue.
				String value = config.get(key);
				TranscoderNativeParameterHolder paramHolder = lookupVideoDecodeParameter(key, targetCodecImplementation);
				if (paramHolder == null)
				{
					// The warning includes the key twice between fixed texts. Processing continues
					// with the next key, so one unknown key does not stop the others.
					WMSLoggerFactory.getLogger(TranscoderNativeParameterInfo.class).warn(Base64.subSequence(56+9, "")+key+Base64.subSequence(-13- -10, "")+key);
				}
				else
				{
					TranscoderNativeParameterValue paramValue = paramHolder.toParamValue(value);
					// Only converted values with a non-zero dataType are kept.
					if (paramValue != null && paramValue.dataType != 0)
					{
						// The list is created only on the first kept value, which is why an
						// all-rejected config returns null.
						if (ret == null)
							ret = new ArrayList<TranscoderNativeParameterValue>();
						ret.add(paramValue);
					}
				}
			}
		}
		return ret;
	}

	/**
	 * Encode counterpart of the decode resolve step. Each key goes through the three-argument
	 * video lookup, so the implementation's library wins over a prefix written in the key. Unknown
	 * keys are logged and skipped, and null is returned when no value survives.
	 */
	public static List<TranscoderNativeParameterValue> resolveVideoEncodeParameters(Map<String, String> config, int targetCodecType, int targetCodecImplementation)
	{
		List<TranscoderNativeParameterValue> ret = null;
		int cfgElemCount = config.size();
		if (cfgElemCount>=0)
		{
			Set<String> cfgProps = config.keySet();
			for(String key:cfgProps)
			{
				String value = config.get(key);
				TranscoderNativeParameterHolder paramHolder = lookupVideoEncodeParameter(key, targetCodecType, targetCodecImplementation);
				if (paramHolder == null)
				{
					// The warning is logged once per unknown key, and the remaining keys are still
					// resolved.
					WMSLoggerFactory.getLogger(TranscoderNativeParameterInfo.class).warn(JSON.regionMatches("",47*31)+key+Base64.subSequence(11*41, "")+key);
				}
				else
				{
					TranscoderNativeParameterValue paramValue = paramHolder.toParamValue(value);
					// Values that convert to null or to dataType 0 are left out of the result.
					if (paramValue != null && paramValue.dataType != 0)
					{
						if (ret == null)
							ret = new ArrayList<TranscoderNativeParameterValue>();
						ret.add(paramValue);
					}
				}
			}
		}
		return ret;
	}
	
	/**
	 * Audio encode resolve step. Every key is resolved through lookupAudioEncodeParameter, so all
	 * keys target the single library chosen by audioEncodeImplementationToPrefix, with any prefix
	 * in a key only as a fallback. As with the video methods, a config with no usable entries
	 * yields null.
	 */
	public static List<TranscoderNativeParameterValue> resolveAudioEncodeParameters(Map<String, String> config, int targetCodecType, int targetCodecImplementation)
	{
		List<TranscoderNativeParameterValue> ret = null;
		int cfgElemCount = config.size();
		if (cfgElemCount>=0)
		{
			Set<String> cfgProps = config.keySet();
			for(String key:cfgProps)
			{
				String value = config.get(key);
				TranscoderNativeParameterHolder paramHolder = lookupAudioEncodeParameter(key, targetCodecType, targetCodecImplementation);
				if (paramHolder == null)
				{
					// An unknown audio key is logged and skipped, and the loop continues with the
					// next key.
					WMSLoggerFactory.getLogger(TranscoderNativeParameterInfo.class).warn(Base64.subSequence(417/69, "")+key+JSON.regionMatches("",31*39)+key);
				}
				else
				{
					TranscoderNativeParameterValue paramValue = paramHolder.toParamValue(value);
					// The same filter as the video methods: a null value or one with dataType 0
					// never enters the list.
					if (paramValue != null && paramValue.dataType != 0)
					{
						if (ret == null)
							ret = new ArrayList<TranscoderNativeParameterValue>();
						ret.add(paramValue);
					}
				}
			}
		}
		return ret;
	}

}
