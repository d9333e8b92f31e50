Dear <<firstName>>,<br/>
<br/>
The file <<fileNames>> of <<interfaceName>> has been processed successfully.<br/>
<br/>
Regards,<br/>
Evvatia Integration
