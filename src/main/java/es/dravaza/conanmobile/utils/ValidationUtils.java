package es.dravaza.conanmobile.utils;

/**
 * Clase con comportamiento validador de unos u otros elementos, como reportes analizados o análisis de dispositivo.
 * En general, sus métodos tendrán mucho que ver con la lógica de negocio.
 */
public final class ValidationUtils {

    /**
     * Valor mínimo permitido para permitir el riesgo.
     */
    private static final Float MIN_ALLOWED_RATIO = 0f;
    /**
     * Valor máximo permitido para el riesgo.
     */
    private static final Float MAX_ALLOWED_RATIO = 100f;

    private ValidationUtils() {

    }

    /**
     * Valida el riesgo. Sólo se admiten valores entre MIN_ALLOWED_RATIO y MAX_ALLOWED_RATIO, ambos incluidos.
     * @param ratio Valor a decidir si es menor o igual a MAX_ALLOWED_RATIO y mayor o igual a MIN_ALLOWED_RATIO
     * @return true o false según sea el valor
     */
    public static boolean isRatioValid(final Float ratio) {
        // Bounds are inclusive, so 0 and 100 pass. NaN fails both comparisons and returns false. A
        // null argument throws NullPointerException on unboxing.
        return ratio <= MAX_ALLOWED_RATIO && ratio >= MIN_ALLOWED_RATIO;
    }


    /**
     * Si el valor no tiene una cadena al inicio, luego no es un permalink de VirusTotal.
     * @param permalink url del reporte de VT
     * @return true si comienza por la url de VT
     */
    public static boolean isPermalinkValid(final String permalink) {
        return permalink.startsWith("https://www.virustotal.com");
    }

    /**
     * Comprueba si el paquete es este mismo.
     * @param packageName Paquete identificado
     * @return true si el paquete es el nuestro mismo
     */
    public static boolean isConanPkg(final String packageName) {
        // Exact, case-sensitive match. A null argument returns false.
        return "es.dravaza.conanmobile".equals(packageName);
    }
}
