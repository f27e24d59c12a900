// Stand-in for the service runner's API module, with the runner host in org.evdevia.svc.host.
module org.evdevia.svc.api {
    requires org.slf4j;
    exports org.evdevia.svc.api;
    exports org.evdevia.svc.host;
    uses org.evdevia.svc.api.Component;
}
