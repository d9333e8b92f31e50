Dear <<firstName>>, file <<fileNames>> of <<interfaceName>> rejected (error <<errorCode>>).
