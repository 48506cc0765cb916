/*
 * Defines the settings contract, a single initialize() method, together with shared constants:
 * integer company codes, timing values, device id and IMR mode codes, and lists of device and
 * printer names. Because BaseSettings implements the interface, its subclasses inherit these
 * constants. SettingsFactory hands the repository out through this type and calls initialize()
 * once when creating it.
 */
package android.taxi.util.settings;

public interface ISettingsRepository {
    /**
     * Company codes are plain ints; they are neither contiguous nor listed in numeric order, and
     * entries with a _BT suffix sit one above their base code, as with 110 and 111.
     */
    public static final int COMPANY_METRO = 110;
    public static final int COMPANY_METRO_BT = 111;
    public static final int COMPANY_PAN_BT = 101;
    public static final int COMPANY_PAN = 100;
    public static final int COMPANY_INTERTOURS = 120;
    public static final int COMPANY_INTERTOURS_BT = 121;
    public static final int COMPANY_TAXI_TAKSI = 130;
    public static final int COMPANY_RTS = 140;
    public static final int COMPANY_BROS = 150;
    public static final int COMPANY_RED = 160;
    public static final int COMPANY_CELJE = 170;
    public static final int COMPANY_CELIA = 180;
    public static final int COMPANY_ALBEREN = 190;
    public static final int COMPANY_CACAK = 200;
    public static final int COMPANY_PRAGUE = 210;
    public static final int COMPANY_TEHRAN = 220;
    public static final int COMPANY_MBTAXI = 230;
    public static final int COMPANY_DELTA = 240;
    public static final int COMPANY_HALOZRENJANIN = 260;
    public static final int COMPANY_MAXINOVISAD = 270;
    public static final int COMPANY_NASTAXI = 280;
    public static final int COMPANY_SOSNOVISAD = 290;
    public static final int COMPANY_LAGUNA = 300;
    public static final int COMPANY_GEYER = 310;
    public static final int COMPANY_PATRON = 320;
    public static final int COMPANY_INTEREKS = 330;
    public static final int COMPANY_ITAXIZRENJANIN = 350;
    public static final int COMPANY_SAMOSTOJNI = 340;
    public static final int COMPANY_MOJTAXI = 360;
    public static final int COMPANY_ELITA_CACAK = 380;
    public static final int COMPANY_TAXI_SOS = 390;
    public static final int COMPANY_ECOKAB = 400;
    public static final int COMPANY_PLAVIBEOGRAD = 410;
    public static final int COMPANY_GPS_PRISTINA = 821;
    public static final int COMPANY_INTAXI = 420;
    public static final int COMPANY_GRADSKITUZLA = 430;
    public static final int COMPANY_NAXIS = 370;
    public static final int COMPANY_TAXI_PLUS = 460;
    public static final int COMPANY_RONDO = 471;
    public static final int COMPANY_RONDO_DONT_SKIP_HALE = 470;
    public static final int COMPANY_WAMB = 822;
    public static final int COMPANY_IOS = 824;
    public static final int COMPANY_GRADSKI_VALJEVO = 490;
    public static final int COMPANY_TAXI_MAXITAXI = 500;
    public static final int COMPANY_MOJTAXI_MOSTAR= 520;
    public static final int COMPANY_METRO_PRAGUE = 530;
    public static final int COMPANY_MAXI_TAXI_SABAC = 540;
    public static final int COMPANY_NAS_TAXI_SABAC = 550;
    public static final int COMPANY_GT_TAXI_PRAGUE = 560;
    public static final int COMPANY_R_TAXI_SOMBOR = 570;
    public static final int COMPANY_ODVOZAUT_PRAGUE = 580;
    public static final int COMPANY_1_TAXI_PRAGUE = 590;
    public static final int COMPANY_DEMO_HU = 600;
    public static final int COMPANY_SABAC_SECURITY = 610;
    public static final int COMPANY_OSJEK_DELIVERY = 620;
    public static final int COMPANY_YANDEX_TAXI = 630;
    public static final int COMPANY_OSIJEK_TAXI = 640;
    public static final int COMPANY_ZENICA_TAXI = 650;
    public static final int COMPANY_UZICE_TAXI = 660;
    public static final int COMPANY_BEOBEOGRAD_TAXI = 670;
    public static final int COMPANY_CITY_TAXI_PODGORICA = 680;
    public static final int COMPANY_LIDER_TAXI_PODGORICA = 690;
    public static final int COMPANY_IG_TAXI_BERANE = 700;
    public static final int COMPANY_DESETKA_PODGORICA = 710;
    public static final int COMPANY_MOJ_TAXI_BERANE = 720;
    public static final int COMPANY_TAXI_RUMA = 730;
    public static final int COMPANY_TAXI_TREBINJE = 740;
    public static final int COMPANY_DESETKA_BAR = 750;
    public static final int COMPANY_PINK_BUDVA = 760;
    public static final int COMPANY_VIP_NOVISAD = 770;
    public static final int COMPANY_ALO_TAXI_TREBINJE = 780;
    public static final int COMPANY_CRVENI_VRBAS = 790;
    public static final int COMPANY_BEO_TAXI = 800;
    public static final int COMPANY_CANCUN = 801;
    public static final int COMPANY_OBALATAXI = 802;
    public static final int COMPANY_CITY_TAXI_SABAC = 803;
    public static final int COMPANY_STB = 804;
    public static final int COMPANY_TAXI_BIJELJINA = 805;
    public static final int COMPANY_BEST_TAXI = 806;
    public static final int COMPANY_BAR_PODGORICA = 807;
    public static final int COMPANY_ZANDRA = 808;
    public static final int COMPANY_ALO_TAXI_BEOGRAD = 809;
    public static final int COMPANY_TAXI_TAXI_BEOGRAD = 810;
    public static final int COMPANY_MAXI_TAXI_ZRENJANIN = 811;
    public static final int COMPANY_RYCHLA_ZELVA_PRAGUE = 813;
    public static final int COMPANY_ALFABELL_TAXI_BEOGRAD = 812;
    public static final int COMPANY_TAXI_TAXI_NIKSIC = 814;
    public static final int COMPANY_PINK_BEOGRAD = 815;
    public static final int COMPANY_BANAT_TAXI = 816;
    public static final int COMPANY_NAXIS_CACAK = 817;
    public static final int COMPANY_NAXIS_SLEP = 818;
    public static final int COMPANY_MAXI_TAXI_CELJE = 819;
    public static final int COMPANY_TAXI_PRISTINA = 820;
    public static final int COMPANY_BLUE_TAXI_PRISTINA = 823;
    public static final int COMPANY_TAXI_DALLAS = 825;
    public static final int COMPANY_MARIO_SPLIT = 826;
    public static final int COMPANY_NASTAXI_PODGORICA = 827;
    public static final int COMPANY_YU_SUBOTICA = 828;
    public static final int COMPANY_OMEGA_SUBOTICA = 829;
    public static final int COMPANY_PELE_TAXI_LAZAREVAC = 830;
    public static final int COMPANY_GO_TAXI_CB = 831;
    public static final int COMPANY_ROYAL_PODGORICA = 832;
    public static final int COMPANY_IN_TAXI_SKOPJE = 833;
    public static final int COMPANY_PROFI_TAXI_JBC = 834;
    public static final int COMPANY_URBAN_TAXI = 835;
    public static final int COMPANY_TAXI_ROBERTI = 836;
    public static final int COMPANY_TAXI_GETI = 837;
    public static final int COMPANY_AlKO_TAXI = 838;

    public static final int COMPANY_MERRTAXI_TIRANA = 828;

    /**
     * The debugging code, 1, lies far below every other company code, which start at 100.
     */
    public static final int COMPANY_DEBUGING = 1;

    /**
     * BaseSettings multiplies this by 20 to give its default updateCycleTime of 600000.
     */
    public static final int AUCTION_EXPIRE_TIME = 30000;
    /**
     * BaseSettings starts deviceIdType at IMEI, which is 0; SECURE_ID below has the value 1.
     */
    public final static int IMEI = 0;
    /**
     * An imrMode left at its Java default of 0 equals IMR_RTT, not IMR_DISABLED, which is -1.
     */
    public final static int IMR_PTT = 1;
    public final static int IMR_RTT = 0;
    public final static int IMR_DISABLED = -1;
    public final static int SECURE_ID = 1;
    /**
     * Both name arrays are plain static fields rather than final ones, so an assignment anywhere
     * would change them for every user in the process.
     */
    public static String[] DEVICE_NAMES = {"NETCAB", "DIGITAXBT", "BROS", "SLTAXI", "BTAXI_", "ITAM12", "HALE", "ITAKSI", "MPT58-LV", "BLUETOOTH PRINTER", "IPRINT", "MPT-II", "ZIJIANG", "EMTAXI", "RPP02N", "NAXISTAXI", "EMTAX", "PG01", "CR-B01",
            "HC-05", "BEOGRADSKI", "SBEOGRADSKI", "IBEOGRADSKI", "BEOTAXI", "NASTAXI", "T+SLTAXI", "TAXI", "MAXITAXI", "TAKSI", "NBA", "GOLDTAXI", "BLUETAXI", "PINKTAXI_TG", "2PINKTAXI_TG", "GTTTAXI", "URBANTAXI", "ROBERTITAXI", "GETITAXI"};
    /**
     * Its one name also appears in DEVICE_NAMES, so a check against both arrays matches it in
     * each.
     */
    public static String[] PRINTER_NAMES = {"HALE"};

    /**
     * The only method of the contract; SettingsFactory.getInstance calls it once, right after
     * constructing the repository.
     */
    void initialize();
}
