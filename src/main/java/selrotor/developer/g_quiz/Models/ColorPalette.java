package selrotor.developer.g_quiz.Models;

/**
 * Colours the charts and their legends cycle through.
 */
public class ColorPalette {
    public static final int[] colors = {
            0xFF3F51B5, 0xFFE91E63, 0xFF4CAF50, 0xFFFF9800, 0xFF9C27B0,
            0xFF00BCD4, 0xFFF44336, 0xFF795548, 0xFF607D8B, 0xFFCDDC39
    };
}
