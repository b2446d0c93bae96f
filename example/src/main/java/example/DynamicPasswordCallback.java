/*
 * Validation callback that stops sign-in by throwing DynamicPasswordError whenever the validated
 * ticket's attributes ask for a dynamic password check. Otherwise it hands the request to the
 * inherited onSuccessfulValidation unchanged.
 */
package example;

import com.sf.integration.cas.filter.AsuraValidateTicketCallback;
import com.sf.integration.cas.filter.ValidateAttribute;
import com.sf.integration.cas.filter.error.DynamicPasswordError;
import com.sf.integration.cas.filter.error.UserNotFoundError;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** The example's validateCallback: asks for the dynamic password when CAS says so, else the default. */
public class DynamicPasswordCallback extends AsuraValidateTicketCallback {

    @Override
    public boolean onSuccessfulValidation(HttpServletRequest req, HttpServletResponse resp, String userName,
            Locale locale, ValidateAttribute attribute) throws UserNotFoundError, DynamicPasswordError {
        // The check runs before the inherited handling, so a user flagged for a dynamic password
        // never reaches the default success path.
        if (attribute.isDynamicPassCheck()) {
            throw new DynamicPasswordError();
        }
        return super.onSuccessfulValidation(req, resp, userName, locale, attribute);
    }
}
