// Stand-in for the service runner's API.
package org.evdevia.svc.api;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface ServicePriority {
    int value();
}
