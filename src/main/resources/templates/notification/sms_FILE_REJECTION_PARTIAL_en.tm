Dear <<firstName>>, file <<fileNames>> of <<interfaceName>> processed partially (error <<errorCode>>).
