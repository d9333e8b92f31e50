Dear <<firstName>>,<br/>
<br/>
The file <<fileNames>> of <<interfaceName>> has been rejected (error <<errorCode>>): <<reason>><br/>
<br/>
Regards,<br/>
Evvatia Integration
