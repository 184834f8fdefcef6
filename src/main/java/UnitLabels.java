/**
 * Returns fixed display labels for unit types 0 to 3 and for stat types 1 to 3, each with a plain
 * set and an inflected set chosen by the inflected flag. In getUnitTypeName the alternative flag
 * picks a different label only for types 1 and 2. Any code outside the handled cases gives an
 * empty string.
 */
public final class UnitLabels {

    public static String getUnitTypeName(int unitType, boolean alternative, boolean inflected) {
        // The flag picks which of two fixed label sets is used, each with one entry per handled
        // code.
        if (inflected) {
            switch (unitType) {
                case 0:
                    return "\u0432\u0441\u0435\u0445 \u044e\u043d\u0438\u0442\u043e\u0432";
                case 1:
                    return alternative ? "\u0434\u0435\u0441\u0430\u043d\u0442\u043d\u0438\u043a\u043e\u0432" : "\u0448\u0442\u0443\u0440\u043c\u043e\u0432\u0438\u043a\u043e\u0432";
                case 2:
                    return alternative ? "\u0441\u043d\u0430\u0439\u043f\u0435\u0440\u043e\u0432" : "\u0441\u0442\u0440\u0435\u043b\u043a\u043e\u0432";
                case 3:
                    return "\u0440\u043e\u0431\u043e\u0442\u043e\u0432";
            }
        } else {
            switch (unitType) {
                case 0:
                    return "\u0412\u0441\u0435 \u044e\u043d\u0438\u0442\u044b";
                case 1:
                    return alternative ? "\u0414\u0435\u0441\u0430\u043d\u0442\u043d\u0438\u043a" : "\u0428\u0442\u0443\u0440\u043c\u043e\u0432\u0438\u043a";
                case 2:
                    return alternative ? "\u0421\u043d\u0430\u0439\u043f\u0435\u0440" : "\u0421\u0442\u0440\u0435\u043b\u043e\u043a";
                case 3:
                    return "\u0420\u043e\u0431\u043e\u0442";
            }
        }
        // Reached for any unit type other than 0 to 3, in either mode.
        return "";
    }

    /**
     * Stat codes start at 1; 0, negative or larger codes return an empty string.
     */
    public static String getStatName(int statType, boolean inflected) {
        if (inflected) {
            switch (statType) {
                case 1:
                    return "\u043e\u0440\u0443\u0436\u0438\u0435";
                case 2:
                    return "\u0437\u0430\u0449\u0438\u0442\u0443";
                case 3:
                    return "\u0436\u0438\u0437\u043d\u044c";
            }
        } else {
            switch (statType) {
                case 1:
                    return "\u041e\u0440\u0443\u0436\u0438\u0435";
                case 2:
                    return "\u0417\u0430\u0449\u0438\u0442\u0430";
                case 3:
                    return "\u0416\u0438\u0437\u043d\u044c";
            }
        }
        return "";
    }
}
