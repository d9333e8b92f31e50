Dear <<firstName>>,<br/>
<br/>
The file <<fileNames>> of <<interfaceName>> has been processed partially; the rejected lines are in the rejection file (error <<errorCode>>): <<reason>><br/>
<br/>
Regards,<br/>
Evvatia Integration
