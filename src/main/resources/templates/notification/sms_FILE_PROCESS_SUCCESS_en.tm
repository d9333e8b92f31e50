Dear <<firstName>>, file <<fileNames>> of <<interfaceName>> processed successfully.
