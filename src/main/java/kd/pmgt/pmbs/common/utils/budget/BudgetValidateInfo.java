package kd.pmgt.pmbs.common.utils.budget;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The outcome of a budget check: it passes when no budget failed; each failing budget's id maps
 * to a message that names it.
 */
public class BudgetValidateInfo {
    private final Map<String, String> errorMessages = new LinkedHashMap<>();

    public boolean isSuccess() {
        return errorMessages.isEmpty();
    }

    public Map<String, String> getErrorMessages() {
        return errorMessages;
    }
}
