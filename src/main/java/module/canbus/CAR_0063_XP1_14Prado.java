package module.canbus;

/**
 * 14Prado
 * 
 */
public class CAR_0063_XP1_14Prado extends CAR_0020_XP1_Camry2013 {

}
